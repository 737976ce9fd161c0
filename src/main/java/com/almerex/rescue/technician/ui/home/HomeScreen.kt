/*
 * Renders the home tab from HomeViewModel state and sends user actions back to it. Entering the
 * screen asks for location permission when already online and triggers a refresh; the online
 * switch asks again when it is turned on. One-shot notices from the view model are shown as
 * snackbars and then consumed. An offer dialog closed with "later" leaves its order number in
 * saveable state, and a banner shows that order while it is still active and not accepted.
 * Spinner, error and empty hint appear only while no orders are loaded; otherwise the capped list
 * is shown with a link to the rest.
 */
package com.almerex.rescue.technician.ui.home

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.data.model.RescueOrder
import com.almerex.rescue.technician.ui.AppViewModelFactory
import com.almerex.rescue.technician.ui.common.EmptyState
import com.almerex.rescue.technician.ui.common.ErrorBox
import com.almerex.rescue.technician.ui.theme.BrandOrange
import com.almerex.rescue.technician.ui.theme.BrandOrangeDark
import com.almerex.rescue.technician.ui.theme.brandOrange
import com.almerex.rescue.technician.ui.theme.textPrimary
import com.almerex.rescue.technician.ui.theme.textSecondary
import com.almerex.rescue.technician.ui.theme.textTertiary
import com.almerex.rescue.technician.util.Labels

/**
 * 首页：身份与在线开关、消息角标、派单弹窗/提示条、按优先级排列的进行中订单（最多 5 单，其余去订单页看）。
 */
@Composable
fun HomeScreen(
    onOpenOrder: (String) -> Unit,
    onOpenOrders: () -> Unit,
    onOpenMessages: () -> Unit,
    vm: HomeViewModel = viewModel(factory = AppViewModelFactory),
) {
    // Context is passed into the view-model calls that react to permission and online changes.
    val ctx = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    // 定位权限弹窗的结果交给 ViewModel：授予且在线时启动位置服务。
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        vm.onLocationPermissionResult(ctx, result.values.any { it })
    }
    // Opens the system dialog only when neither location permission is held, so a user who already
    // granted one sees nothing. Granting either fine or coarse counts as granted, because the
    // launcher callback checks whether any result value is true.
    val askLocation = {
        if (!ServiceLocator.locationTracker.hasPermission()) permissionLauncher.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        )
    }
    // 进入首页：在线却没定位权限时先要权限；并刷新一次（含消息角标，从消息页返回时也会更新）。
    LaunchedEffect(Unit) {
        // The permission dialog is only launched here; its result arrives later through the
        // launcher callback, after refresh has started.
        if (vm.online) askLocation()
        // With Unit as the key, this runs each time the screen enters composition, including on
        // return from the messages screen.
        vm.refresh()
    }
    // 显示完再取走；显示中来了新提示，则换成新的。
    LaunchedEffect(vm.notice) {
        // A null notice leaves the effect idle. When a newer notice replaces the key, this
        // coroutine is cancelled while inside showSnackbar, so consumeNotice runs only for a
        // notice that finished showing.
        val text = vm.notice ?: return@LaunchedEffect
        snackbar.showSnackbar(text)
        vm.consumeNotice()
    }
    // 「稍后」关掉的派单：留一条提示条，点开去订单详情处理。
    var laterOrderNo by rememberSaveable { mutableStateOf<String?>(null) }
    // The banner is recomputed on every recomposition. Once the order leaves activeOrders or gets
    // an acceptedAt, laterOrder becomes null and the banner disappears, even though laterOrderNo
    // stays set.
    val laterOrder = laterOrderNo?.let { no -> vm.activeOrders.firstOrNull { it.orderNo == no && it.acceptedAt == null } }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                // Switching on first asks for permission and then calls setOnline whatever the
                // answer will be; switching off only calls setOnline.
                HeaderCard(
                    vm = vm,
                    onToggle = { on ->
                        if (on) askLocation()
                        vm.setOnline(ctx, on)
                    },
                    onOpenMessages = onOpenMessages,
                )
            }
            laterOrder?.let { o ->
                item {
                    OfferBanner(o) {
                        // Clearing the saved number before navigating means the banner does not
                        // come back on returning to home.
                        laterOrderNo = null
                        onOpenOrder(o.orderNo)
                    }
                }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // activeCount is shown as the total even when fewer cards are listed below.
                    Text(
                        "进行中订单（${vm.activeCount}）",
                        modifier = Modifier.weight(1f),
                        color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                    TextButton(onClick = onOpenOrders) { Text("全部 ›", color = brandOrange) }
                }
            }
            when {
                // The branch order matters: spinner, error and empty hint show only when no orders
                // are loaded, so a refresh or a failed reload with orders already loaded keeps the
                // list visible.
                vm.loading && vm.activeOrders.isEmpty() -> item {
                    Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) {
                        CircularProgressIndicator(color = brandOrange)
                    }
                }
                vm.error != null && vm.activeOrders.isEmpty() -> item {
                    // vm.error is read again here and cannot be smart-cast, so the fallback
                    // supplies a non-null text.
                    Box(Modifier.fillMaxWidth().height(160.dp)) { ErrorBox(vm.error ?: "加载失败") { vm.refresh() } }
                }
                vm.activeOrders.isEmpty() -> item {
                    Box(Modifier.fillMaxWidth().height(160.dp)) { EmptyState("暂无进行中的订单\n上线后调度派单会出现在这里") }
                }
                else -> {
                    // Items are keyed by orderNo, so cards keep their identity when the list is
                    // reordered.
                    items(vm.homeOrdersCapped, key = { it.orderNo }) { o ->
                        OrderCard(o) { onOpenOrder(o.orderNo) }
                    }
                    // Shown only when the capped list leaves orders out; it leads to the Orders
                    // tab like the header link does.
                    if (vm.hiddenOrderCount > 0) item {
                        TextButton(onClick = onOpenOrders, modifier = Modifier.fillMaxWidth()) {
                            Text("还有 ${vm.hiddenOrderCount} 单，查看全部订单 ›", color = brandOrange)
                        }
                    }
                }
            }
        }
        // Declared after the list in the Box, so snackbars draw above it at the bottom.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // The dialog shows whenever the view model holds an offer. On dismiss, the order number is
    // saved before dismissOffer clears the offer, which is what lets the banner appear.
    vm.offer?.let { o ->
        OrderOfferDialog(
            order = o,
            busy = vm.offerBusy,
            onAccept = { vm.acceptOffer() },
            onReject = { reason -> vm.rejectOffer(reason) },
            onDismiss = {
                laterOrderNo = o.orderNo
                vm.dismissOffer()
            },
        )
    }
}

/** 顶部橙色身份卡：姓名、账号、在线开关、消息与刷新。 */
@Composable
private fun HeaderCard(vm: HomeViewModel, onToggle: (Boolean) -> Unit, onOpenMessages: () -> Unit) {
    val tech = vm.technician
    Column(
        Modifier.fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(BrandOrange, BrandOrangeDark)), RoundedCornerShape(14.dp))
            .padding(start = 16.dp, end = 6.dp, top = 10.dp, bottom = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A missing or blank name falls back to the generic title.
                Text(tech?.name?.ifBlank { null } ?: "技师", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                // Missing or blank parts are dropped before joining. For username t01, a blank
                // level and rating 4.8, the line reads 账号 t01 · 评分 4.8; with no parts present, the
                // row is omitted.
                val sub = listOfNotNull(
                    tech?.username?.ifBlank { null }?.let { "账号 $it" },
                    tech?.level?.ifBlank { null },
                    tech?.rating?.let { "评分 $it" },
                ).joinToString(" · ")
                if (sub.isNotEmpty()) Text(sub, color = Color.White.copy(alpha = 0.86f), fontSize = 12.sp)
            }
            IconButton(onClick = onOpenMessages) {
                // The badge appears only for a positive count and caps its text, so 120 unread
                // shows as 99+ while 99 shows as 99.
                BadgedBox(badge = {
                    if (vm.unreadMessages > 0) Badge { Text(if (vm.unreadMessages > 99) "99+" else "${vm.unreadMessages}") }
                }) {
                    Icon(Icons.Filled.Notifications, contentDescription = "消息", tint = Color.White)
                }
            }
            IconButton(onClick = { vm.refresh() }) {
                Icon(Icons.Filled.Refresh, contentDescription = "刷新", tint = Color.White)
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(
            Modifier.padding(end = 10.dp)
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.16f), RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    when {
                        // Offline is checked first, so busy only changes the label while online.
                        !vm.online -> "已下线"
                        vm.busy -> "在线 · 作业中"
                        else -> "在线 · 可接单"
                    },
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                )
                Text(
                    if (vm.online) "正在上报位置，可接收派单" else "上线后开始上报位置并接收派单",
                    color = Color.White.copy(alpha = 0.86f), fontSize = 11.sp,
                )
            }
            // The switch only displays vm.online; a tap calls onToggle, and the switch moves only
            // once the view model changes online.
            Switch(
                checked = vm.online,
                onCheckedChange = onToggle,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = BrandOrange,
                    checkedTrackColor = Color.White,
                ),
            )
        }
    }
}

/** 首页订单卡片：标题 + 状态 + 救援类型/车辆 + 救援地址。 */
@Composable
private fun OrderCard(order: RescueOrder, onClick: () -> Unit) {
    // statusOf supplies both the chip text and its colour; a node name below replaces only the
    // text and keeps the status colour.
    val status = Labels.statusOf(order.status)
    Column(
        Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp))
            .clickable { onClick() }
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                Labels.orderTitle(order), modifier = Modifier.weight(1f),
                color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // 有作业节点名时显示节点，否则显示订单状态。
            Text(
                order.workNodeName?.ifBlank { null } ?: status.label,
                color = status.color, fontSize = 12.sp,
                modifier = Modifier
                    .background(status.color.copy(alpha = 0.10f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
        Spacer(Modifier.height(6.dp))
        // Null or blank plate and model values are skipped; the parts that remain are joined with
        // " · ".
        Text(
            listOfNotNull(Labels.rescueTypeOf(order), order.vehiclePlate?.ifBlank { null }, order.vehicleModel?.ifBlank { null })
                .joinToString(" · "),
            color = textSecondary, fontSize = 13.sp,
        )
        Spacer(Modifier.height(4.dp))
        // Only a null address gets the placeholder; an empty string would show as an empty line.
        Text(
            order.locationAddress ?: "救援地点待补充",
            color = textTertiary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}
