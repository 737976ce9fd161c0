/*
 * Writes each edited note string into the reject dialog's shared note state.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState

internal class RejectDialogNoteAction(
    private val noteState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(note: String) {
        noteState.value = note
    }
}
