package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
private fun AmountField(label: String, amountState: MutableState<String>) {
    AmountInput(label, amountState.value) { amountState.value = it }
}

/**
 * The caller owns the text; the field shows only the value passed back after filtering.
 */
@Composable
fun AmountInput(label: String, value: String, onChange: (String) -> Unit) {
    // The Decimal keyboard is only a hint. Pasted text still goes through the filter, which keeps
    // digits and '.', so "-1,2a.5" becomes "12.5".
    OutlinedTextField(
        value = value,
        onValueChange = { raw ->
            onChange(raw.filter { it.isDigit() || it == '.' })
        },
        label = { Text(label) },
        suffix = { Text("元") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
        modifier = Modifier.fillMaxWidth()
    )
}
