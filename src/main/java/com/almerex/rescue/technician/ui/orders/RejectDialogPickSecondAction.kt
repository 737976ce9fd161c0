/*
 * Selects an item in the same way as the first pick action, but is private to this file; it writes
 * the item's code into the selection state.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState
import com.almerex.rescue.technician.data.model.DictItem

private class RejectDialogPickSecondAction(
    private val item: DictItem,
    private val selectedState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedState.value = item.code
    }
}
