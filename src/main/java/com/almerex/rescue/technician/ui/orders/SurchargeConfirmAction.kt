/*
 * Turns the surcharge dialog's state into request items and passes them, along with the trimmed
 * note, to the confirm callback.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState
import com.almerex.rescue.technician.data.api.SurchargeItemRequest
import com.almerex.rescue.technician.data.model.DictItem

internal class SurchargeConfirmAction(
    private val catalog: List<DictItem>,
    private val onConfirm: (List<SurchargeItemRequest>, String?) -> Unit,
    private val customAmount: MutableState<String>,
    private val picked: MutableState<Map<String, String>>,
    private val nameOf: (String) -> String,
    private val note: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val items =
            if (catalog.isEmpty()) {
                // 字典为空时，只提交一条自定义金额的 other 项
                val amount = customAmount.value.trim().toDoubleOrNull()
                // Text that is not a number, such as "12a" or a blank field, gives an empty list
                // rather than an error.
                if (amount != null) listOf(SurchargeItemRequest("other", amount, "附加费")) else emptyList()
            } else {
                // Picked entries whose text does not parse, such as "" or "abc", are dropped
                // without any error. A value of " 20 " is trimmed and becomes 20.0.
                picked.value.mapNotNull { (code, amt) ->
                    amt.trim().toDoubleOrNull()?.let { SurchargeItemRequest(code, it, nameOf(code)) }
                }
            }
        val noteText = note.value.trim()
        // A blank note is sent as null.
        onConfirm(items, noteText.ifBlank { null })
    }
}
