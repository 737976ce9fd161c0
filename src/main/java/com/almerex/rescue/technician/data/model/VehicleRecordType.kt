package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/** 车辆档案 – 记录类型字典 */
data class VehicleRecordType(
    val code: String = "",
    val name: String = "",
    @SerializedName("need_photo") val needPhoto: Boolean = false,
    @SerializedName("need_mileage") val needMileage: Boolean = false
)
