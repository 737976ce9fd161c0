/*
 * Money input for order fees: MoneyInput keeps only digits and dots from each edit and hands the
 * result to the caller, which stores it and passes it back as value, and AmountField plugs a
 * MutableState into that loop. numText builds prefill text, and toPlainString is what prints
 * 100.0, which stripTrailingZeros turns into 1E+2, as "100".
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.almerex.rescue.technician.ui.theme.brandOrange

/**
 * Reads and writes the same state object, so the field shows whatever MoneyInput let through its
 * filter; emphasized stays false.
 */
@Composable
internal fun AmountField(label: String, amountState: MutableState<String>) {
    MoneyInput(label, amountState.value) { amountState.value = it }
}

/**
 * The caller owns the text; the field shows only the value passed back after filtering.
 * [emphasized] 用于实收金额：加粗放大、品牌橙色。
 */
@Composable
fun MoneyInput(label: String, value: String, emphasized: Boolean = false, onValueChange: (String) -> Unit) {
    // The filter works per character and does not parse, so pasting "-1,200 元" yields "1200". The
    // decimal keyboard is only a hint, and pasted text still relies on this filter.
    OutlinedTextField(
        value = value,
        onValueChange = { raw ->
            onValueChange(raw.filter { it.isDigit() || it == '.' })
        },
        label = { Text(label) },
        suffix = { Text("元") },
        singleLine = true,
        textStyle = if (emphasized) LocalTextStyle.current.copy(color = brandOrange, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        else LocalTextStyle.current,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
        modifier = Modifier.fillMaxWidth()
    )
}

/** 金额预填用的文本：整数不带小数点，50.0 → "50"，12.5 → "12.5"。 */
fun numText(amount: Double): String = amount.toBigDecimal().stripTrailingZeros().toPlainString()
