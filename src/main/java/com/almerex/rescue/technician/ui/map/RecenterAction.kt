/*
 * Click handler that puts the shared map state back to a centre and zoom fixed when the action is
 * built; writing the MutableState values makes their Compose readers recompose.
 */
package com.almerex.rescue.technician.ui.map

import androidx.compose.runtime.MutableState
import com.almerex.rescue.technician.location.GeoPoint

internal class RecenterAction(
    private val center: GeoPoint,
    private val zoom: Int,
    private val mapCenter: MutableState<GeoPoint>,
    private val mapZoom: MutableState<Int>
): Function0<Unit> {
    override fun invoke() {
        mapCenter.value = center
        // Clamped to 3..18, the same range the zoom buttons and pinch use, so a stored zoom of 20
        // becomes 18.
        mapZoom.value = zoom.coerceIn(3, 18)
    }
}
