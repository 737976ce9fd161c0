package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class SurchargeNoteChange(
    private val note: MutableState<String>,
) : Lambda<Unit>(1), (String) -> Unit {
    /**
     * Kept untrimmed while typing; trimming and blank-to-null happen on confirm.
     */
    override fun invoke(value: String) {
        note.value = value
    }
}
