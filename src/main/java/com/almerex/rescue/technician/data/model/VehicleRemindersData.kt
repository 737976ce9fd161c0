/*
 * List of reminders with a total count; both default to empty or zero.
 */
package com.almerex.rescue.technician.data.model

data class VehicleRemindersData(
    val items: List<VehicleReminder> = emptyList(),
    val total: Int = 0
)
