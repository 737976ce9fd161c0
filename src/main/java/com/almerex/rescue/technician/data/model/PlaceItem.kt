/*
 * Describes one place entry, with an optional district, coordinates and a hit count.
 */
package com.almerex.rescue.technician.data.model

data class PlaceItem(
    val name: String = "",
    val address: String = "",
    val district: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val hits: Int = 0
) {
    /**
     * Appends the address in full-width parentheses, e.g. "A（B）"; a blank address or "[]" yields
     * just the name.
     */
    val display: String
        get() = if (address.isNotBlank() && address != "[]") "$name（$address）" else name
}
