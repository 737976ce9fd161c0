/*
 * Renders the wheel-count part of a task-completion form: a row of count choices followed by a
 * hint row that leads to the photo page. The selected count lives in the caller's MutableState,
 * which both receives taps and drives the highlighting. The busy flag freezes the count choices,
 * and the two photo flags pick the hint text.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.almerex.rescue.technician.ui.theme.brandOrange
import com.almerex.rescue.technician.ui.theme.brandOrangeSoft
import com.almerex.rescue.technician.ui.theme.dividerColor
import com.almerex.rescue.technician.ui.theme.textPrimary
import com.almerex.rescue.technician.ui.theme.textSecondary

/**
 * Emits its elements with no wrapping layout, so the caller's scope decides how they stack.
 */
@Composable
fun CompleteTaskWheelContent(
    onOpenPhotos: () -> Unit,
    busy: Boolean,
    wheel: MutableState<Int>,
    wheelPhotoNeeded: Boolean,
    wheelPhotoDone: Boolean,
) {
    Text("小轮数量（个）", color = textPrimary, fontSize = 13.sp)
    Spacer(Modifier.height(6.dp))
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        (0..4).forEach { n ->
            val sel = wheel.value == n
            Box(
                Modifier
                    .weight(1f)
                    .height(38.dp)
                    .background(if (sel) brandOrangeSoft else Color.Transparent, RoundedCornerShape(8.dp))
                    .border(
                        1.dp,
                        if (sel) brandOrange else dividerColor,
                        RoundedCornerShape(8.dp),
                    )
                    .clickable(enabled = !busy) { wheel.value = n },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "$n",
                    color = if (sel) brandOrange else textSecondary,
                    fontSize = 14.sp,
                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    // 点此跳到「拍照上传」页
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpenPhotos)
            .padding(horizontal = 0.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(Icons.Filled.Info, null, modifier = Modifier.size(14.dp), tint = brandOrange)
        Spacer(Modifier.width(6.dp))
        Text(
            text = when {
                wheelPhotoNeeded && wheelPhotoDone -> "* 驾小轮照片：已上传"
                wheelPhotoNeeded -> "* 驾小轮照片：用了小轮必传，请到拍照页上传"
                else -> "驾小轮照片请到拍照页上传（需带调度槽位）"
            },
            modifier = Modifier.weight(1f),
            color = brandOrange,
            fontSize = 12.sp,
        )
        // The hint text takes the remaining width through weight(1f), which keeps this label at
        // the row's end.
        Text("去拍照 ›", color = brandOrange, fontSize = 12.sp)
    }
}
