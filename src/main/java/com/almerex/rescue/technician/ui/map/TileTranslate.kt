/*
 * Positions tile (tx, ty) against a pixel origin using 256-px tiles, ignoring density; for example
 * tile 3 with originX 700.4 gives 768 − 700.4 = 67.6, rounded to 68.
 */
package com.almerex.rescue.technician.ui.map

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class TileTranslate(
    private val tx: Int,
    private val originX: Float,
    private val ty: Int,
    private val originY: Float
) : Function1<Density, IntOffset> {
    override fun invoke(density: Density): IntOffset {
        return IntOffset((tx * 256 - originX).roundToInt(), (ty * 256 - originY).roundToInt())
    }
}
