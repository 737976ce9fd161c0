/*
 * Carries an optional address string and provider, both defaulting to null.
 */
package com.almerex.rescue.technician.data.model

data class PlaceReverseData(
    val address: String? = null,
    val provider: String? = null
)
