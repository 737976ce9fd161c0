/*
 * Models one audio clip on an order; SerializedName maps snake_case keys for duration, uploader,
 * address and creation time, while id, url and fmt keep their names.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

data class OrderAudio(
    val id: Int = 0,
    val url: String = "",
    @SerializedName("duration_sec") val durationSec: Int? = null,
    val fmt: String? = null,
    @SerializedName("uploaded_by") val uploadedBy: String? = null,
    @SerializedName("taken_address") val takenAddress: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
