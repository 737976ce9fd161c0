/*
 * Lifts a callout 22 dp above its anchor, turning dp into whole pixels with the given screen
 * density.
 */
package com.almerex.rescue.technician.ui.map

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

internal object CalloutOffset : Function1<Density, IntOffset> {
    override fun invoke(density: Density): IntOffset {
        return with(density) { IntOffset(0, (-22).dp.roundToPx()) }
    }

}
