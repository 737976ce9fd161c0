/*
 * Gson-mapped payload of one unit's records and record types, keyed by unit id and plate number;
 * absent fields keep their defaults.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

data class VehicleRecordsData(
    @SerializedName("unit_id") val unitId: Long = 0,
    @SerializedName("plate_number") val plateNumber: String = "",
    val records: List<VehicleRecord> = emptyList(),
    @SerializedName("record_types") val recordTypes: List<VehicleRecordType> = emptyList()
)
