/*
 * Models one vehicle entry read from JSON, mapping its snake_case keys through Gson's
 * SerializedName, while capabilities binds to a key of the same name.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so an absent key leaves zero, empty text or null.
 */
data class MyVehicle(
    @SerializedName("unit_id") val unitId: Long = 0,
    @SerializedName("plate_number") val plateNumber: String = "",
    @SerializedName("vehicle_type") val vehicleType: String? = null,
    @SerializedName("vehicle_type_name") val vehicleTypeName: String? = null,
    val capabilities: List<String> = emptyList(),
    @SerializedName("last_mileage") val lastMileage: Int? = null,
    @SerializedName("last_record_at") val lastRecordAt: String? = null,
    @SerializedName("record_count") val recordCount: Int = 0,
    @SerializedName("due_count") val dueCount: Int = 0
)
