/*
 * Pairs a vehicle photo's url with its filename, each empty by default.
 */
package com.almerex.rescue.technician.data.model

data class VehiclePhotoResult(
    val url: String = "",
    val filename: String = "",
)
