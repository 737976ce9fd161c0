/*
 * Pairs a field identifier with a display name, both defaulting to empty.
 */
package com.almerex.rescue.technician.data.model

data class MileageField(
    val field: String = "",
    val name: String = ""
)
