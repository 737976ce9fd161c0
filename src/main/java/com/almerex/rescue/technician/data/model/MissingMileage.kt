/*
 * Holds two strings, each defaulting to empty when not supplied.
 */
package com.almerex.rescue.technician.data.model

data class MissingMileage(
    val field: String = "",
    val name: String = ""
)
