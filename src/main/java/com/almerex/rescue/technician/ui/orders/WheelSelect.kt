/*
 * Equal-width option chips for choosing an Int inside a Row. WheelOption ties a chip to a shared
 * MutableState<Int>, and WheelChip draws it as selected when the state equals n. Chips must sit in
 * a RowScope, because weight(1f) splits the row evenly among them, so three chips each get a
 * third.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.almerex.rescue.technician.ui.theme.borderStrong
import com.almerex.rescue.technician.ui.theme.primary
import com.almerex.rescue.technician.ui.theme.primaryTint
import com.almerex.rescue.technician.ui.theme.textPrimary

@Composable
internal fun RowScope.WheelOption(n: Int, label: String, wheelState: MutableState<Int>) {
    // Selection compares values, so two options given the same n light up together. A click only
    // writes n.
    WheelChip(n, label, wheelState.value == n) { wheelState.value = n }
}

@Composable
private fun RowScope.WheelChip(n: Int, label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.weight(1f)
            .background(if (selected) primaryTint else Color.Transparent, RoundedCornerShape(8.dp))
            .border(1.dp, if (selected) primary else borderStrong, RoundedCornerShape(8.dp))
            .clickable { onClick() }
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Circle badge: 9dp corners on an 18dp box make it round. It is filled with primary when
        // selected and otherwise shows only a border.
        Box(
            Modifier.size(18.dp)
                .background(if (selected) primary else Color.Transparent, RoundedCornerShape(9.dp))
                .border(1.dp, if (selected) primary else borderStrong, RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center
        ) {
            // When n is 0 or less, the badge stays empty. The number is white, so it stands out on
            // the filled primary circle.
            if (n > 0) Text(n.toString(), color = Color.White, fontSize = 11.sp)
        }
        Spacer(Modifier.width(8.dp))
        Text(label, color = if (selected) primary else textPrimary, fontSize = 14.sp)
    }
}
