/*
 * Wraps PlaceItem results alongside provider, a degraded flag and reason.
 */
package com.almerex.rescue.technician.data.model

data class PlaceSearchData(
    val items: List<PlaceItem> = emptyList(),
    val provider: String? = null,
    val degraded: Boolean = false,
    val reason: String? = null
)
