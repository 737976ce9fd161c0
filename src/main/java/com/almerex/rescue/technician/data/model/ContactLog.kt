package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/** 联系日志单条 */
data class ContactLog(
    @SerializedName("fault") val fault: String = "",
    @SerializedName("location") val location: String = "",
    @SerializedName("eta") val eta: String = "",
    @SerializedName("at") val at: String? = null,
)
