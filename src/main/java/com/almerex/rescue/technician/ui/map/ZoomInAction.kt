/*
 * Raises the shared zoom one level, stopping at 18, the top of the clamp.
 */
package com.almerex.rescue.technician.ui.map

import androidx.compose.runtime.MutableState

internal class ZoomInAction(private val mapZoom: MutableState<Int>) : Function0<Unit> {
    override fun invoke() {
        mapZoom.value = (mapZoom.value + 1).coerceIn(3, 18)
    }
}
