/*
 * Selects a settle-dialog item by writing its code into the shared selection state that the
 * confirm action later reads.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState
import com.almerex.rescue.technician.data.model.DictItem

internal class SettleDialogPickAction(
    private val item: DictItem,
    private val selectedState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedState.value = item.code
    }
}
