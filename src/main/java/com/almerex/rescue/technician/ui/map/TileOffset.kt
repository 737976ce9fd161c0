/*
 * Supplies a fixed pixel offset; density is ignored because dx and dy are already in pixels.
 */
package com.almerex.rescue.technician.ui.map

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

internal class TileOffset(private val dx: Int, private val dy: Int) : Function1<Density, IntOffset> {
    override fun invoke(density: Density): IntOffset {
        return IntOffset(dx, dy)
    }
}
