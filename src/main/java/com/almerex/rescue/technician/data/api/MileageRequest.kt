/*
 * Gson body for reporting mileage on four legs (go, work, back and other) as decimals, along with
 * an optional wheel count, underground floor number and remark; every field is nullable and
 * defaults to null.
 */
package com.almerex.rescue.technician.data.api

import com.google.gson.annotations.SerializedName

data class MileageRequest(
    @SerializedName("mileage_go") val mileageGo: Double? = null,
    @SerializedName("mileage_work") val mileageWork: Double? = null,
    @SerializedName("mileage_back") val mileageBack: Double? = null,
    @SerializedName("mileage_other") val mileageOther: Double? = null,
    @SerializedName("wheel_count") val wheelCount: Int? = null,
    @SerializedName("underground_floor") val undergroundFloor: Int? = null,
    @SerializedName("remark") val remark: String? = null,
)
