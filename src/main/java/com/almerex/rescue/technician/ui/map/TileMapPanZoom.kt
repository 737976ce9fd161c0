/*
 * Applies one step of a transform gesture to the shared map zoom and centre; the centroid and
 * rotation values are ignored.
 */
package com.almerex.rescue.technician.ui.map

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.almerex.rescue.technician.location.GeoPoint

internal class TileMapPanZoom(
    private val mapZoom: MutableState<Int>,
    private val mapCenter: MutableState<GeoPoint>
) : Function4<Offset, Offset, Float, Float, Unit> {
    override fun invoke(centroid: Offset, pan: Offset, gestureZoom: Float, gestureRotate: Float) {
        // Any scale other than exactly 1 counts, so even a tiny pinch moves a whole level.
        if (gestureZoom != 1f) {
            // Pinch steps the zoom level by one in the pinch direction.
            val delta = if (gestureZoom > 1f) 1 else -1
            mapZoom.value = (mapZoom.value + delta).coerceIn(3, 18)
        }
        if (pan != Offset.Zero) {
            // Runs after the zoom update, so the centre is converted at the new level: to pixels,
            // minus the drag, then back; dragging 50 px right moves the centre 50 px left, so the
            // map follows the finger.
            mapCenter.value = pixelToLatLng(
                latLngToPixel(mapCenter.value, mapZoom.value) - pan,
                mapZoom.value
            )
        }
    }
}
