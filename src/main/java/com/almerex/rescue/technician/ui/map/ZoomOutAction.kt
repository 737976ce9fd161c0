/*
 * Lowers the shared zoom one level; at 3 it stays at 3, because the result is clamped to 3..18.
 */
package com.almerex.rescue.technician.ui.map

import androidx.compose.runtime.MutableState

internal class ZoomOutAction(private val mapZoom: MutableState<Int>) : Function0<Unit> {
    override fun invoke() {
        mapZoom.value = (mapZoom.value - 1).coerceIn(3, 18)
    }
}
