/*
 * Draws a fixed 76dp square with a plus icon and the 添加 label that calls onClick when tapped; when
 * enabled is false it is dimmed to 40% opacity and ignores taps.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.almerex.rescue.technician.ui.theme.borderStrong
import com.almerex.rescue.technician.ui.theme.brandOrange

/**
 * 缩略图行末尾的「加一张」格，大小同 [PhotoThumbWithDelete]。[enabled] 为 false 时变淡且不响应点击。
 */
@Composable
fun AddMoreCell(onClick: () -> Unit, enabled: Boolean) {
    // alpha comes before border and clickable in the chain, so the border, icon and label fade
    // together. clickable(enabled = false) keeps the cell in the row at full size but does not
    // react to taps.
    Column(
        Modifier
            .size(76.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .border(1.dp, borderStrong, RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With a null contentDescription, accessibility services skip the icon and the 添加 text
        // carries the meaning.
        Icon(Icons.Filled.Add, contentDescription = null, tint = brandOrange)
        Text("添加", color = brandOrange, fontSize = 12.sp)
    }
}
