/*
 * Holds mileage for each leg plus wheel and floor counts, each nullable so an absent value stays
 * distinct from zero.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/**
 * When the key is absent, missingMileage defaults to an empty list, so callers can iterate it
 * without checking for null.
 */
data class MileageResult(
    @SerializedName("mileage_go")
    val mileageGo: Double? = null,
    @SerializedName("mileage_work")
    val mileageWork: Double? = null,
    @SerializedName("mileage_back")
    val mileageBack: Double? = null,
    @SerializedName("mileage_other")
    val mileageOther: Double? = null,
    @SerializedName("wheel_count")
    val wheelCount: Int? = null,
    @SerializedName("underground_floor")
    val undergroundFloor: Int? = null,
    @SerializedName("missing_mileage")
    val missingMileage: List<MissingMileage> = emptyList()
)
