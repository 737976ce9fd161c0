/*
 * Selects a reject-dialog item by storing its code in the shared selection state, which replaces
 * any earlier choice.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState
import com.almerex.rescue.technician.data.model.DictItem

internal class RejectDialogPickFirstAction(
    private val item: DictItem,
    private val selectedState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedState.value = item.code
    }
}
