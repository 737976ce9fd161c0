/*
 * Mileage form for an order: three fixed distance fields and an optional fourth, each bound to its
 * own MutableState through MileageInput, which strips non-numeric characters before writing back.
 * Only the outgoing and towing distances carry the required star. The star is visual only, and
 * nothing here stops an empty value.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import com.almerex.rescue.technician.data.model.FlowProfile
import com.almerex.rescue.technician.ui.theme.dangerRed
import com.almerex.rescue.technician.ui.theme.textTertiary

@Composable
internal fun MileageSection(
    goState: MutableState<String>,
    workState: MutableState<String>,
    backState: MutableState<String>,
    flow: FlowProfile,
    otherMState: MutableState<String>
) {
    MileageInput("前往距离（接单地 - 拖移地）", goState.value, true) { goState.value = it }
    MileageInput("拖移距离（拖移地 - 目的地）", workState.value, true) { workState.value = it }
    MileageInput("返回距离（目的地 - 待命点）", backState.value, false) { backState.value = it }
    // otherMState stays with the caller while hidden, so a value typed earlier is kept in the
    // state after flow.extraMileage turns false.
    if (flow.extraMileage) {
        MileageInput("其他里程", otherMState.value, false) { otherMState.value = it }
    }
    Spacer(Modifier.height(4.dp))
    Text("里程是结算依据，调度按它核账", color = textTertiary, fontSize = 11.sp)
}

/**
 * 一项里程（公里）。和金额框一样只留数字与小数点；[required] 的项在标签前标红色 *。
 */
@Composable
fun MileageInput(label: String, value: String, required: Boolean, onChange: (String) -> Unit) {
    // Same per-character filter as MoneyInput, so "12.5km" becomes "12.5". Apart from the label,
    // only the suffix and the required star differ.
    OutlinedTextField(
        value = value,
        onValueChange = { raw -> onChange(raw.filter { it.isDigit() || it == '.' }) },
        label = {
            Row {
                // The star is in the same Row as the label text, so it moves with the label when
                // the outlined field lifts it on focus.
                if (required) Text("* ", color = dangerRed)
                Text(label)
            }
        },
        suffix = { Text("公里") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        shape = RoundedCornerShape(10.dp),
        modifier = Modifier.fillMaxWidth()
    )
}
