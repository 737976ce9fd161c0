/*
 * Builds the settle dialog's confirm callback, which reads the current selection, amount and skip
 * flag from shared state when it is invoked.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState

internal class SettleDialogConfirmAction(
    private val onConfirm: (String?, Double?, Boolean) -> Unit,
    private val selectedState: MutableState<String?>,
    private val amountState: MutableState<String>,
    private val skipState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The amount is trimmed and then parsed, so " 12.5 " becomes 12.5, while blank or
        // non-numeric text such as "abc" becomes null.
        onConfirm(
            selectedState.value,
            amountState.value.trim().toDoubleOrNull(),
            skipState.value
        )
    }
}
