/*
 * Places a marker 14 dp left and 34 dp above its anchor point, in pixels rounded for the given
 * density.
 */
package com.almerex.rescue.technician.ui.map

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

internal object TargetMarkerOffset : Function1<Density, IntOffset> {
    override fun invoke(density: Density): IntOffset {
        return with(density) { IntOffset(-14.dp.roundToPx(), -34.dp.roundToPx()) }
    }
}
