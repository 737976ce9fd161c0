/*
 * Holds one vehicle record read from JSON, mapping snake_case keys through SerializedName; every
 * field has a default, so Kotlin adds a no-arg constructor and Gson keeps those defaults for
 * missing keys.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/**
 * auditStatus falls back to "pending" when absent; detail is an untyped map, so Gson turns its
 * numbers into Double.
 */
data class VehicleRecord(
    val id: Long = 0,
    @SerializedName("record_type") val recordType: String = "",
    @SerializedName("record_type_name") val recordTypeName: String = "",
    @SerializedName("occurred_at") val occurredAt: String? = null,
    val amount: Double? = null,
    val mileage: Int? = null,
    val location: String? = null,
    val detail: Map<String, Any>? = null,
    val status: String? = null,
    @SerializedName("next_due_date") val nextDueDate: String? = null,
    @SerializedName("next_due_mileage") val nextDueMileage: Int? = null,
    val attachments: List<String> = emptyList(),
    val remark: String? = null,
    @SerializedName("audit_status") val auditStatus: String = "pending",
    @SerializedName("created_at") val createdAt: String? = null
)
