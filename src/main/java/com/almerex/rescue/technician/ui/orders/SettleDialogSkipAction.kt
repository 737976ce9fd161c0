/*
 * Writes the skip flag into shared state, which the settle confirm action reads when it is
 * invoked.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState

internal class SettleDialogSkipAction(
    private val skipState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(skip: Boolean) {
        skipState.value = skip
    }
}
