/*
 * Renders a message center whose state lives in MessagesViewModel: the screen reads its loading
 * flag, error, message list, unread count and read ids, and sends load, mark-read and
 * mark-all-read calls back to it. A load starts when the screen is first composed, and the refresh
 * button calls load(false). MessagesScreen picks one of four bodies (spinner, error with retry,
 * empty state or list) and draws each message with MessageRow, which colors a row by its level and
 * highlights unread ones. Tapping a row marks it read and, when it has an order number, passes
 * that number to onOpenOrder.
 */
package com.almerex.rescue.technician.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.almerex.rescue.technician.data.model.TechMessage
import com.almerex.rescue.technician.ui.AppViewModelFactory
import com.almerex.rescue.technician.ui.common.EmptyState
import com.almerex.rescue.technician.ui.theme.brandOrange
import com.almerex.rescue.technician.ui.theme.dangerRed
import com.almerex.rescue.technician.ui.theme.dividerColor
import com.almerex.rescue.technician.ui.theme.successGreen
import com.almerex.rescue.technician.ui.theme.textPrimary
import com.almerex.rescue.technician.ui.theme.textSecondary
import com.almerex.rescue.technician.ui.theme.textTertiary
import com.almerex.rescue.technician.ui.theme.warningAmber
import com.almerex.rescue.technician.util.TimeFmt

/** 消息中心 */
@Composable
fun MessagesScreen(
    onBack: () -> Unit,
    onOpenOrder: (String) -> Unit,
    vm: MessagesViewModel = viewModel(factory = AppViewModelFactory),
) {
    // With the constant Unit key, this load runs once when the screen enters composition and is
    // not repeated on recomposition. It runs again only if the screen leaves composition and comes
    // back.
    LaunchedEffect(Unit) { vm.load() }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onBack) {
                Icon(Icons.Filled.ArrowBack, null, tint = MaterialTheme.colorScheme.onSurface)
            }
            // The weight makes the title take all free width, which pushes the mark-all and
            // refresh buttons to the right end of the bar.
            Text(
                if (vm.unreadCount > 0) "消息（${vm.unreadCount} 条未读）" else "消息",
                modifier = Modifier.weight(1f),
                color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
            // This uses the same unreadCount > 0 test as the title, so the button shows only while
            // the title shows a count.
            if (vm.unreadCount > 0) {
                TextButton(onClick = vm::markAllRead) { Text("全部已读", color = brandOrange) }
            }
            IconButton({ vm.load(false) }) {
                Icon(Icons.Filled.Refresh, null, tint = textSecondary)
            }
        }
        HorizontalDivider(color = dividerColor)

        // Branch order matters. The spinner and the error body need an empty list, so a reload or
        // a failed reload with messages on screen keeps the list visible. For example, loading
        // true with 5 messages falls through to the list branch.
        when {
            vm.loading && vm.messages.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = brandOrange)
            }
            vm.error != null && vm.messages.isEmpty() -> Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The branch has already checked that error is non-null, so the fallback text
                // shows only if the value reads as null here.
                Text(vm.error ?: "加载失败", fontSize = 13.sp, color = dangerRed)
                Spacer(Modifier.height(8.dp))
                TextButton({ vm.load() }) { Text("重试", color = brandOrange) }
            }
            // This branch is reached only when the list is empty and neither the loading branch
            // nor the error branch matched.
            vm.messages.isEmpty() -> EmptyState("还没有消息")
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // Keys must be unique in a LazyColumn, and a repeated key throws. The kind prefix
                // keeps messages of different kinds that share an id apart, for example "a-12" and
                // "b-12".
                itemsIndexed(vm.messages, key = { _, m -> "${m.kind}-${m.id}" }) { _, m ->
                    MessageRow(m, unread = m.id !in vm.readIds) {
                        // The message is marked read even when it opens no order. A blank orderNo
                        // means no navigation.
                        vm.markRead(m.id)
                        if (m.orderNo.isNotBlank()) onOpenOrder(m.orderNo)
                    }
                }
            }
        }
    }
}

@Composable
private fun MessageRow(msg: TechMessage, unread: Boolean, onClick: () -> Unit) {
    // The level string maps to an accent color. Any other level, including an empty one, falls
    // back to brandOrange.
    val accent = when (msg.level) {
        "success" -> successGreen
        "warning" -> warningAmber
        "danger" -> dangerRed
        else -> brandOrange
    }
    // The clickable comes before the padding, so the tap target and its ripple cover the whole
    // row, padding included. Unread rows get a faint 4% tint of the accent.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .background(if (unread) accent.copy(alpha = 0.04f) else Color.Transparent)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 未读标记圆点
        Box(
            Modifier.padding(top = 6.dp).size(8.dp)
                .background(if (unread) accent else Color.Transparent, CircleShape),
        )
        // The read-state dot is still 8 dp wide when it is transparent. With this 10 dp spacer,
        // text starts at the same place in read and unread rows.
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted title takes the width left after the unweighted timestamp, so the
                // time stays at the right edge. Only unread rows use a semi-bold title.
                Text(
                    msg.title, modifier = Modifier.weight(1f),
                    color = textPrimary, fontSize = 14.sp,
                    fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Normal,
                )
                Text(TimeFmt.relative(msg.createdAt), color = textTertiary, fontSize = 11.sp)
            }
            Spacer(Modifier.height(3.dp))
            // The body text has no max-lines limit, so a long message makes the row taller.
            Text(msg.text, color = textSecondary, fontSize = 12.sp)
            // The order chip shows the same orderNo that a tap navigates to.
            if (msg.orderNo.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                // The background is applied before the padding, so the 8% accent tint also fills
                // the chip's inner padding.
                Text(
                    "订单 ${msg.orderNo} ›",
                    fontSize = 11.sp, color = accent,
                    modifier = Modifier.background(accent.copy(alpha = 0.08f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                )
            }
        }
    }
}
