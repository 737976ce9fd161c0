package com.almerex.rescue.technician.data.push

/** 一条已解析的订单推送。 */
data class PushEvent(
    val orderNo: String,
    val event: String?,
    val eventLabel: String?,
    val status: String?,
    val workNode: String?,
    val workNodeName: String?,
)
