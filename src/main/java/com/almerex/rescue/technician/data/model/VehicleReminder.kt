/*
 * Gson-mapped reminder tied to one unit, and optionally to a record, due date and days left.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/**
 * When the JSON omits them, level defaults to "warning", kind and title to empty text, and
 * optional fields to null.
 */
data class VehicleReminder(
    val kind: String = "",
    @SerializedName("unit_id") val unitId: Long = 0,
    @SerializedName("plate_number") val plateNumber: String? = null,
    @SerializedName("record_id") val recordId: Long? = null,
    @SerializedName("due_date") val dueDate: String? = null,
    @SerializedName("days_left") val daysLeft: Int? = null,
    val level: String = "warning",
    val title: String = "",
    val detail: String? = null
)
