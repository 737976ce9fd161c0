package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/** 音频上传返回 data */
data class AudioUploadResult(
    val id: Int = 0,
    val url: String = "",
    @SerializedName("duration_sec") val durationSec: Int? = null,
    @SerializedName("audio_count") val audioCount: Int = 0,
)
