/*
 * Checks or unchecks one catalog item. Checking adds the item's code with its amount as text from
 * numText, and unchecking removes the code along with any edited amount.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState
import com.almerex.rescue.technician.data.model.DictItem

internal class SurchargePickToggle(
    private val item: DictItem,
    private val picked: MutableState<Map<String, String>>,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        picked.value =
            if (on) {
                picked.value + (item.code to numText(item.amount))
            } else {
                picked.value - item.code
            }
    }
}
