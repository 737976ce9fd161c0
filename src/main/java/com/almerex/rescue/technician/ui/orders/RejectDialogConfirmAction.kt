/*
 * Builds the reject dialog's confirm callback, which passes on the chosen item's code and the note
 * text.
 */
package com.almerex.rescue.technician.ui.orders

import com.almerex.rescue.technician.data.model.DictItem

internal class RejectDialogConfirmAction(
    private val onConfirm: (String?, String) -> Unit,
    private val chosen: DictItem?,
    private val text: String,
) : () -> Unit {
    override fun invoke() {
        // When nothing is chosen, the code passed on is null.
        onConfirm(chosen?.code, text)
    }
}
