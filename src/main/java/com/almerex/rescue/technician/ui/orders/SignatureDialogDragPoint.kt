/*
 * Handles each drag movement by adding the pointer's position to the end of the stroke being
 * drawn.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class SignatureDialogDragPoint(
    private val current: MutableState<List<Offset>>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Consuming the change keeps other gesture handlers from also acting on this drag.
        change.consume()
        current.value = current.value + change.position
    }
}
