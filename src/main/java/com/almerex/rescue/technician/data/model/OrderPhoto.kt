/*
 * Holds one photo attached to an order as read from JSON by Gson, whose @SerializedName keys map
 * snake_case fields onto camelCase properties.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so an instance can be built with no arguments; only id and url
 * are non-null, and the location and time fields stay null unless supplied.
 */
data class OrderPhoto(
    val id: Int = 0,
    val url: String = "",
    @SerializedName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerializedName("photo_type") val photoType: String? = null,
    @SerializedName("photo_type_name") val photoTypeName: String? = null,
    @SerializedName("photo_key") val photoKey: String? = null,
    val source: String? = null,
    @SerializedName("capture_source") val captureSource: String? = null,
    @SerializedName("uploaded_by") val uploadedBy: String? = null,
    @SerializedName("taken_lat") val takenLat: Double? = null,
    @SerializedName("taken_lng") val takenLng: Double? = null,
    @SerializedName("taken_at") val takenAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
