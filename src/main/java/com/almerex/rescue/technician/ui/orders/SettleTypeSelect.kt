/*
 * Single-choice list of settlement types, one row for each SettleType entry in declaration order.
 * The chosen entry's code is stored in a nullable state, and null leaves every row unselected.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.almerex.rescue.technician.ui.theme.borderStrong
import com.almerex.rescue.technician.ui.theme.primary
import com.almerex.rescue.technician.ui.theme.textPrimary

@Composable
internal fun SettleSection(
    settleTypeState: MutableState<String?>
) {
    SettleType.entries.forEach { st ->
        val code = st.code
        val selected = settleTypeState.value == code
        // The whole row takes the click and sets the code. Tapping the selected row again keeps
        // it, so nothing here resets the state to null.
        Row(
            Modifier.fillMaxWidth()
                .border(1.dp, if (selected) primary else borderStrong, RoundedCornerShape(10.dp))
                .clickable { settleTypeState.value = code }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onClick = null stops the radio from taking its own touches, so it only mirrors the
            // row's selection.
            RadioButton(selected = selected, onClick = null)
            Text(st.text, color = textPrimary, fontSize = 14.sp)
        }
    }
}
