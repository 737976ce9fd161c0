package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/**
 * 技师现场事件：记录事件的 GPS、位置、备注与照片
 */
data class WorkEvent(
    val id: Int? = null,
    @SerializedName("order_no") val orderNo: String? = null,
    val event: String = "",
    @SerializedName("event_label") val eventLabel: String? = null,
    @SerializedName("technician_name") val technicianName: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val address: String? = null,
    val remark: String? = null,
    val photos: List<String>? = null,
    val source: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
