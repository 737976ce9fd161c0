/*
 * Starts a new stroke that holds only the touch point and throws away any points not yet committed
 * from the current stroke.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.collections.listOf

internal class SignatureDragStart(
    private val currentState: MutableState<List<Offset>>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        currentState.value = listOf(offset)
    }
}
