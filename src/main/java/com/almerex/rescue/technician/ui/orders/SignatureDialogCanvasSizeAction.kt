/*
 * Records the measured canvas size in shared state, which the signature confirm action later
 * passes to renderSignature.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

internal class SignatureDialogCanvasSizeAction(
    private val canvasSizeState: MutableState<IntSize>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) { canvasSizeState.value = size }
}
