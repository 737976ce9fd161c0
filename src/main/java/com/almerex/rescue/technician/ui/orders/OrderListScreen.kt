/*
 * Shows a technician's orders on two tabs, driven by OrderListViewModel. The tab row writes the
 * chosen index into the view model. The body reads vm.loading, vm.error, vm.items and vm.tab to
 * pick a loading, error, empty or list view. Each order becomes a clickable card that passes its
 * orderNo to onOpenOrder. A card shows a status chip, a review chip, either the customer note or a
 * busy warning, and navigation buttons when the order has coordinates. StatusChip and
 * reviewStatusText are private helpers that format the two chips.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.almerex.rescue.technician.location.GeoPoint
import com.almerex.rescue.technician.ui.AppViewModelFactory
import com.almerex.rescue.technician.ui.common.EmptyState
import com.almerex.rescue.technician.ui.common.ErrorBox
import com.almerex.rescue.technician.ui.common.LoadingBox
import com.almerex.rescue.technician.ui.theme.brandOrange
import com.almerex.rescue.technician.ui.theme.textSecondary
import com.almerex.rescue.technician.util.Labels
import com.almerex.rescue.technician.util.Navigator
import com.almerex.rescue.technician.util.TimeFmt

/**
 * By default vm comes from viewModel() with AppViewModelFactory, so the same view model instance
 * is reused across recompositions while its owner is alive.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderListScreen(onOpenOrder: (String) -> Unit, vm: OrderListViewModel = viewModel(factory = AppViewModelFactory)) {
    // The context is read here during composition because the navigation click lambdas run outside
    // composition, where LocalContext cannot be read.
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TabRow(selectedTabIndex = vm.tab) {
            // selectTab sets the tab, clears the old list and reloads, so load() sees the new tab index.
            listOf("进行中", "已完成").forEachIndexed { i, t ->
                Tab(selected = vm.tab == i, onClick = { vm.selectTab(i) }, text = { Text(t) })
            }
        }
        Box(Modifier.fillMaxSize()) {
            // The branches are checked in order, and the loading and error views appear only while
            // the list is empty. So a reload with 5 items already shown keeps the list on screen
            // instead of a spinner or error.
            when {
                vm.loading && vm.items.isEmpty() -> LoadingBox()
                // The retry action of the error view calls vm.load() again for the current tab.
                vm.error != null && vm.items.isEmpty() -> ErrorBox(vm.error!!) { vm.load() }
                // Tab 0 gets the in-progress empty message; any other tab index gets the completed
                // one.
                vm.items.isEmpty() -> EmptyState(if (vm.tab == 0) "暂无进行中的订单\n调度派单后会出现在这里" else "还没有已完成的订单")
                else -> LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(14.dp)) {
                    // Keying by orderNo keeps item identity stable when a reload reorders or replaces
                    // the list.
                    items(vm.items, key = { it.orderNo }) { o ->
                        Card(onClick = { onOpenOrder(o.orderNo) }, shape = MaterialTheme.shapes.medium) {
                            Column(Modifier.padding(14.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The weight takes the free width, which pushes the status
                                    // chip to the right edge.
                                    Text(o.orderNo, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary, modifier = Modifier.weight(1f))
                                    // The raw status code is mapped through Labels.statusOf before
                                    // display.
                                    StatusChip(Labels.statusOf(o.status).label)
                                }
                                Spacer(Modifier.height(4.dp)); Divider(); Spacer(Modifier.height(8.dp))
                                Text(Labels.rescueTypeOf(o), style = MaterialTheme.typography.titleSmall)
                                // A missing address is shown as a dash.
                                Text(o.locationAddress ?: "—", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Spacer(Modifier.height(4.dp))
                                val noteTxt = o.remark
                                // A cancelled order whose note starts with the busy marker is shown as a warning
                                val effective = if (o.status == "cancelled" && noteTxt?.startsWith("【忙碌】") == true)
                                    noteTxt.removePrefix("【忙碌】") else noteTxt
                                // With status "cancelled" and remark "【忙碌】X", effective becomes
                                // "X", which differs from the remark, so isBusyWarn is true. In
                                // every other case effective equals the remark and no warning
                                // shows. A remark that is only the marker gives effective "", so a
                                // warning with empty text appears.
                                val isBusyWarn = effective != noteTxt
                                if (isBusyWarn) {
                                    Text("🔴 换取小单提醒：$effective", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error, maxLines = 3, overflow = TextOverflow.Ellipsis)
                                } else {
                                    // A null customer name shows "-", and a null remark shows a
                                    // placeholder. Text is cut to three lines with an ellipsis.
                                    Text("下单人 ${o.customerName ?: "-"}    客户说：${noteTxt ?: "（未填写描述）"}", style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
                                }
                                // The review chip is highlighted only when auditStatus is exactly
                                // "reviewed".
                                Spacer(Modifier.height(4.dp)); Row(verticalAlignment = Alignment.CenterVertically) { Text("提交时间：${TimeFmt.mdHm(o.createdAt)}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f)); StatusChip(reviewStatusText(o.auditStatus), highlight = o.auditStatus == "reviewed") }
                                // Both buttons make the same navigation call; they appear only
                                // when the rescue point is a valid GeoPoint.
                                val target = if (o.locationLat != null && o.locationLng != null) GeoPoint(o.locationLat, o.locationLng) else null
                                // Both latitude and longitude must be non-null to build the
                                // GeoPoint, and isValid must also accept it. Otherwise the card
                                // has no button row.
                                if (target != null && target.isValid)
                                    Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                        // A null address is passed to the navigator as an empty
                                        // string.
                                        OutlinedButton({ Navigator.navigate(ctx, target, o.locationAddress ?: "") }, Modifier.weight(1f)) { Text("🧭 导航") }
                                        Button({ Navigator.navigate(ctx, target, o.locationAddress ?: "") }, Modifier.weight(1f)) { Text("开始前往") }
                                    }
                            }
                        }
                        // The spacer sits inside each item, so there is a 12dp gap below every
                        // card, including the last one.
                        Spacer(Modifier.height(12.dp))
                    }
                }
            }
        }
    }
}

/** 卡片右侧的小状态标签；[highlight] 时用品牌橙。 */
@Composable
private fun StatusChip(text: String, highlight: Boolean = false) {
    // The background uses the same colour at 10% alpha, so the chip's tint always matches its text
    // colour.
    val color = if (highlight) brandOrange else textSecondary
    Text(
        text,
        color = color, fontSize = 11.sp,
        modifier = Modifier.background(color.copy(alpha = 0.10f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

/** 审核状态 → 中文；空视为待审核，未知代码原样显示。 */
private fun reviewStatusText(status: String?): String = when (status) {
    "reviewed" -> "已审核"
    // Null, empty and "pending" share one label. Only "reviewed" is highlighted by the caller.
    null, "", "pending" -> "待审核"
    else -> status
}
