package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

// ==================== 作业事件 ====================
data class WorkEventResult(
    val event: String? = null,
    @SerializedName("event_label") val eventLabel: String? = null,
    @SerializedName("order_no") val orderNo: String? = null,
    val status: String? = null,
    @SerializedName("execution_status") val executionStatus: String? = null,
    @SerializedName("work_node") val workNode: String? = null,
    @SerializedName("work_node_name") val workNodeName: String? = null,
    @SerializedName("arrive_distance_m") val arriveDistanceM: Double? = null,
    @SerializedName("occurred_at") val occurredAt: String? = null,
    val outbound: Map<String, Long>? = null
)
