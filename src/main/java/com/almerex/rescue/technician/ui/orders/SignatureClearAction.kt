/*
 * Resets the signature pad by emptying both the finished strokes and the stroke being drawn.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class SignatureClearAction(
    private val strokes: MutableState<List<List<Offset>>>,
    private val current: MutableState<List<Offset>>,
    private val errorText: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        strokes.value = emptyList()
        current.value = emptyList()
        // Also hides any error message left on the dialog.
        errorText.value = null
    }
}
