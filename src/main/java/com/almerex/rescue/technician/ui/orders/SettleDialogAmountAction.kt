/*
 * Stores each edit of the settle dialog's amount field as raw text that has not been parsed.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState

internal class SettleDialogAmountAction(
    private val amountState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(amount: String) {
        amountState.value = amount
    }
}
