package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/** 电子工单返回 data */
data class EleOrderResult(
    @SerializedName("ele_order_no") val eleOrderNo: String? = null,
    @SerializedName("ele_order_at") val eleOrderAt: String? = null,
    val url: String? = null,
)
