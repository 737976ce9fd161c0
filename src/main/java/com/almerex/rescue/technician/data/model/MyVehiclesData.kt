/*
 * Pairs a MyVehicle list with a total count; JSON keys match the property names.
 */
package com.almerex.rescue.technician.data.model

data class MyVehiclesData(
    val vehicles: List<MyVehicle> = emptyList(),
    val total: Int = 0
)
