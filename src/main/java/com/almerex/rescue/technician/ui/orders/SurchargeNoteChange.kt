/*
 * Stores the surcharge note exactly as typed; SurchargeConfirmAction trims it and turns a blank
 * note into null.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState

internal class SurchargeNoteChange(
    private val note: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        note.value = value
    }
}
