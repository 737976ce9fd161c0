/*
 * Stores the edited amount text under the item's code. Adding it to the map replaces any earlier
 * value and also picks the item if it was not picked yet.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState
import com.almerex.rescue.technician.data.model.DictItem

internal class SurchargePickValueChange(
    private val item: DictItem,
    private val picked: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        picked.value = picked.value + (item.code to v)
    }
}
