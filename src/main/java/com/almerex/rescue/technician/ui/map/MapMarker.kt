package com.almerex.rescue.technician.ui.map

import com.almerex.rescue.technician.location.GeoPoint

/** A point of interest drawn on the in-app map (e.g. the target and the technician). */
data class MapMarker(
    val point: GeoPoint,
    val label: String,
    val kind: Kind = Kind.TARGET,
) {
    /**
     * A marker built without a kind defaults to TARGET.
     */
    enum class Kind { TARGET, ME }
}
