/*
 * Gson-mapped video upload reply: id, URL, optional duration in seconds, and video count.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

data class VideoUploadResult(
    val id: Int = 0,
    val url: String = "",
    @SerializedName("duration_sec") val durationSec: Int? = null,
    @SerializedName("video_count") val videoCount: Int = 0
)
