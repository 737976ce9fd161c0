/*
 * On confirm, turns the collected strokes and the canvas size into a file, then either hands the
 * file on or shows an error.
 */
package com.almerex.rescue.technician.ui.orders

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import java.io.File

internal class SignatureDialogConfirmAction(
    private val context: Context,
    private val onConfirm: (File) -> Unit,
    private val strokesState: MutableState<List<List<Offset>>>,
    private val canvasSizeState: MutableState<IntSize>,
    private val errorTextState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The state values are read at click time, so strokes drawn after this object was built
        // are included.
        val file = renderSignature(context, strokesState.value, canvasSizeState.value)
        // When rendering returns null, onConfirm is not called and an error message goes into the
        // error state instead.
        if (file != null) onConfirm(file)
        else errorTextState.value = "\u7b7e\u540d\u56fe\u751f\u6210\u5931\u8d25\uff0c\u8bf7\u91cd\u7b7e\u4e00\u6b21"
    }
}
