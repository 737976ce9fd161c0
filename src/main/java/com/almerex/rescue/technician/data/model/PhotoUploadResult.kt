/*
 * Gson maps the reply to a photo upload into this class: the stored photo's id, url, type, key and
 * count.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/**
 * Nullable fields stay null when the reply omits them, while id, url and photoCount fall back to
 * their defaults.
 */
data class PhotoUploadResult(
    val id: Int = 0,
    val url: String = "",
    @SerializedName("photo_type") val photoType: String? = null,
    @SerializedName("photo_key") val photoKey: String? = null,
    @SerializedName("photo_count") val photoCount: Int = 0,
    @SerializedName("outbound_event_id") val outboundEventId: Long? = null
)
