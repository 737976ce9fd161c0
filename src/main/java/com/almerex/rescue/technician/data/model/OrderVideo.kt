/*
 * Holds one video attached to an order, with Gson mapping snake_case keys onto camelCase
 * properties.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id and url are non-null; durationSec counts whole seconds.
 */
data class OrderVideo(
    val id: Int = 0,
    val url: String = "",
    @SerializedName("duration_sec") val durationSec: Int? = null,
    val fmt: String? = null,
    @SerializedName("uploaded_by") val uploadedBy: String? = null,
    @SerializedName("taken_address") val takenAddress: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
