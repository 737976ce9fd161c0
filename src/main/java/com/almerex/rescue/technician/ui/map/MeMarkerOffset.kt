/*
 * Moves a marker 10 dp left and 10 dp up from its anchor point, in pixels rounded for the given
 * density.
 */
package com.almerex.rescue.technician.ui.map

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

internal object MeMarkerOffset : Function1<Density, IntOffset> {
    override fun invoke(density: Density): IntOffset {
        return with(density) { IntOffset(-10.dp.roundToPx(), -10.dp.roundToPx()) }
    }
}
