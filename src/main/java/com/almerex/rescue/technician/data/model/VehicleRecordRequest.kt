package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/** 车辆记录录入请求体 */
data class VehicleRecordRequest(
    @SerializedName("record_type") val recordType: String,
    @SerializedName("occurred_at") val occurredAt: String? = null,
    val amount: Double? = null,
    val mileage: Int? = null,
    val location: String? = null,
    val detail: Map<String, Any> = emptyMap(),
    @SerializedName("next_due_date") val nextDueDate: String? = null,
    @SerializedName("next_due_mileage") val nextDueMileage: Int? = null,
    val attachments: List<String> = emptyList(),
    val remark: String? = null
)
