/*
 * Binds a string MutableState to a plain MoneyInput; private, so only this file sees it.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun OtherFee(label: String, state: MutableState<String>) {
    MoneyInput(label, state.value) { state.value = it }
}
