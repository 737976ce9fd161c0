/*
 * Handles an interrupted drag the same way as a finished one, so the stroke in progress is kept
 * and not thrown away.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class SignatureDragCancel(
    private val currentState: MutableState<List<Offset>>,
    private val strokesState: MutableState<List<List<Offset>>>,
) : () -> Unit {
    override fun invoke() {
        // A stroke with only one point is dropped, and a new list is assigned so that observers of
        // the state see the change.
        if (currentState.value.size > 1) strokesState.value = strokesState.value + listOf(currentState.value)
        currentState.value = emptyList()
    }
}
