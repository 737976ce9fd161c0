/*
 * Multi-line note field whose state is cut to 200 characters on every edit.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun NoteSection(noteState: MutableState<String>) {
    // take counts Char units, so pasting 250 characters keeps the first 200. A character outside
    // the BMP counts as two.
    OutlinedTextField(
        value = noteState.value,
        onValueChange = { noteState.value = it.take(200) },
        placeholder = { Text("选填，约 200 字") },
        minLines = 3,
        shape = RoundedCornerShape(10.dp),
        modifier = Modifier.fillMaxWidth()
    )
}
