/*
 * Stores the custom surcharge amount text without parsing it; SurchargeConfirmAction converts it
 * when the user confirms.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState

internal class SurchargeAmountChange(
    private val customAmount: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        customAmount.value = value
    }
}
