/*
 * Shows one order's detail page, bound to OrderDetailViewModel by order number, as a scrolling
 * body with a bottom stage bar and overlays stacked in a Box. Screen-local flags decide which
 * dialog, photo page or completion page is open. DetailBody and StageBar only request these
 * through callbacks, and DetailDialogHost is composed after the Box. The view model supplies the
 * order, stage, permissions and messages, and each message is taken out of the view model before
 * it is shown in a snackbar. Until an order exists the body shows a loading box or, after a failed
 * load, an error with retry.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.almerex.rescue.technician.data.api.PhotoUrls
import com.almerex.rescue.technician.data.model.RescueOrder
import com.almerex.rescue.technician.location.GeoPoint
import com.almerex.rescue.technician.ui.AppViewModelFactory
import com.almerex.rescue.technician.ui.common.ErrorBox
import com.almerex.rescue.technician.ui.common.LoadingBox
import com.almerex.rescue.technician.ui.theme.BrandOrange
import com.almerex.rescue.technician.ui.theme.BrandOrangeDark
import com.almerex.rescue.technician.ui.theme.brandOrange
import com.almerex.rescue.technician.ui.theme.brandOrangeSoft
import com.almerex.rescue.technician.ui.theme.dangerRed
import com.almerex.rescue.technician.ui.theme.dividerColor
import com.almerex.rescue.technician.ui.theme.textPrimary
import com.almerex.rescue.technician.ui.theme.textSecondary
import com.almerex.rescue.technician.ui.theme.textTertiary
import com.almerex.rescue.technician.ui.theme.warningAmber
import com.almerex.rescue.technician.util.Labels
import com.almerex.rescue.technician.util.Navigator
import com.almerex.rescue.technician.util.NumberFmt
import com.almerex.rescue.technician.util.TimeFmt

/**
 * 订单详情：头部与状态、提醒、阶段条与当前闸门、客户车辆、救援地/目的地、沟通与预计到达、
 * 照片/签名/录音视频、里程与费用、更多操作、作业记录；底部为当前阶段的一键动作。
 * 完工填报页与照片页盖在详情上面，返回键先关它们。
 */
@Composable
fun OrderDetailScreen(
    orderNo: String,
    onBack: () -> Unit,
    onOpenMap: (Double, Double, String) -> Unit,
    vm: OrderDetailViewModel = viewModel(factory = AppViewModelFactory),
) {
    // Keyed on orderNo, so binding runs once per order number and restarts if a different number
    // arrives.
    LaunchedEffect(orderNo) { vm.bind(orderNo) }
    val snackbar = remember { SnackbarHostState() }
    // 提示先取走再显示，新提示到来时不会被旧的覆盖。
    LaunchedEffect(vm.message) {
        val text = vm.message ?: return@LaunchedEffect
        vm.message = null
        snackbar.showSnackbar(text)
    }
    var dialog by remember { mutableStateOf<DetailDialog?>(null) }
    var showPhotos by remember { mutableStateOf(false) }
    var showComplete by remember { mutableStateOf(false) }
    // Back is intercepted only while an overlay is open. Photos close first because the completion
    // page can open the photo page on top of itself.
    BackHandler(showPhotos || showComplete) { if (showPhotos) showPhotos = false else showComplete = false }
    val o = vm.order

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                Text("订单详情", Modifier.weight(1f), color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                if (vm.pendingPhotoCount > 0) Text("待传 ${vm.pendingPhotoCount} 张", color = warningAmber, fontSize = 12.sp)
                IconButton(onClick = { vm.load() }) { Icon(Icons.Filled.Refresh, contentDescription = "刷新") }
            }
            Box(Modifier.weight(1f)) {
                when {
                    // The error only replaces the page while no order is loaded, so a failed
                    // refresh after a successful load leaves the details on screen.
                    o == null && vm.error != null -> ErrorBox(vm.error ?: "加载失败") { vm.load() }
                    o == null -> LoadingBox()
                    else -> DetailBody(vm, o, onOpenMap, { dialog = it }, { showPhotos = true })
                }
            }
            // The stage bar needs a loaded order, and StageBar itself draws nothing when the view
            // model has no stage action.
            if (o != null) StageBar(vm, { dialog = it }, { showComplete = true })
        }
        // Drawn after the main column, so it covers the body and the stage bar.
        if (showComplete && o != null) Surface(Modifier.fillMaxSize()) {
            CompleteTaskPage(vm, o, onOpenPhotos = { showPhotos = true }, onClose = { showComplete = false })
        }
        // Comes after the completion page, so photos opened from the completion form stack above
        // it.
        if (showPhotos) Surface(Modifier.fillMaxSize()) { OrderPhotosPage(vm) { showPhotos = false } }
        if (vm.showDoneOverlay) DoneOverlay { vm.dismissDoneOverlay() }
        // Bottom padding lifts the snackbar above the stage bar.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 64.dp))
    }
    // Dialogs need the loaded order. Each dialog's dismiss clears the flag, and that removes the
    // dialog.
    if (o != null) dialog?.let { DetailDialogHost(it, vm, o) { dialog = null } }
}

/** 详情正文：按阶段显示各块。 */
@Composable
private fun DetailBody(
    vm: OrderDetailViewModel,
    o: RescueOrder,
    onOpenMap: (Double, Double, String) -> Unit,
    onDialog: (DetailDialog) -> Unit,
    onOpenPhotos: () -> Unit,
) {
    val ctx = LocalContext.current
    val stage = vm.stage
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        HeaderCard(o)
        o.alerts.forEach { a ->
            val color = when (a.level) { "warning" -> warningAmber; "danger", "error" -> dangerRed; else -> textSecondary }
            Text(
                a.text, color = color, fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth().background(color.copy(alpha = 0.10f), RoundedCornerShape(10.dp)).padding(10.dp),
            )
        }
        SectionCard("作业进度") {
            StageStrip(stage)
            o.stageGate()?.let { gate ->
                Column(Modifier.fillMaxWidth().background(brandOrangeSoft, RoundedCornerShape(10.dp)).padding(10.dp)) {
                    Text(gate.title, color = brandOrange, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(gate.hint, color = textSecondary, fontSize = 12.sp)
                    // The contact-note shortcut appears inside the gate box only while the order
                    // is in ACCEPTED.
                    if (stage == WorkStage.ACCEPTED) SmallAction("填写沟通记录") { onDialog(DetailDialog.CONTACT) }
                }
            }
            o.workingHint()?.let { Text(it, color = brandOrange, fontSize = 13.sp) }
            o.rejectedAt?.let { Text("已拒单：${o.rejectReason ?: "-"}（${TimeFmt.mdHm(it)}）", color = dangerRed, fontSize = 12.sp) }
            o.emptyRunAt?.let { Text("已放空：${o.emptyRunReason ?: "-"}（${TimeFmt.mdHm(it)}）", color = dangerRed, fontSize = 12.sp) }
        }
        SectionCard("客户与车辆") {
            InfoRow("客户", o.customerName)
            InfoRow("电话", o.customerPhone) { SmallAction("拨打") { Navigator.dial(ctx, o.customerPhone) } }
            o.contactHint?.let { Text(it, color = textTertiary, fontSize = 12.sp) }
            InfoRow("车牌", o.vehiclePlate) { SmallAction("复制") { Navigator.copy(ctx, o.vehiclePlate, "车牌") } }
            InfoRow("车型", o.vehicleModel)
            InfoRow("客户描述", o.remark)
        }
        SectionCard("救援地点") {
            PlaceRow("救", o.locationAddress, o.locationLat, o.locationLng, onOpenMap)
            // The destination row is shown for tow orders or whenever a destination address
            // exists. Editing is hidden once the stage is final.
            if (o.isTow || o.destinationAddress != null) PlaceRow("终", o.destinationAddress, o.destinationLat, o.destinationLng, onOpenMap) {
                if (!stage.isFinal) SmallAction("修改") { onDialog(DetailDialog.DESTINATION) }
            }
            // 行程中显示距离：拖运去目的地时量到目的地，否则量到救援地。
            if (o.isTripStage()) {
                val toTarget = o.isHeadingToDestination()
                // NumberFmt.distance returning null, for example with no location fix, shows （定位中）
                // instead of a number.
                val meters = if (toTarget) vm.remainingMeters() else vm.distanceToRescuePoint()
                Text("距${if (toTarget) "目的地" else "救援地"} ${NumberFmt.distance(meters) ?: "（定位中）"}", color = textSecondary, fontSize = 12.sp)
            }
        }
        // Hidden for final stages and for OFFER.
        if (!stage.isFinal && stage != WorkStage.OFFER) SectionCard("联系车主") {
            // The saved note with its time wins. Otherwise the text is a prompt when contact is
            // required, or a plain no-record line when it is not.
            Text(
                o.contactNote?.let { "沟通记录：$it（${TimeFmt.mdHm(o.contactAt)}）" }
                    ?: if (vm.contactRequired) "出发前须联系车主并填写沟通记录" else "暂无沟通记录",
                color = if (vm.contactRequired && !vm.hasContactLog) dangerRed else textPrimary, fontSize = 13.sp,
            )
            o.etaMinutes?.let { Text("预计 $it 分钟到达（${TimeFmt.hm(o.etaAt)}）", color = textSecondary, fontSize = 13.sp) }
            Row {
                SmallAction("写沟通记录") { onDialog(DetailDialog.CONTACT) }
                // The ETA button disappears once arrivedAt is set.
                if (o.arrivedAt == null) SmallAction("预计到达") { onDialog(DetailDialog.ETA) }
            }
        }
        SectionCard("现场照片", { SmallAction("全部照片", onOpenPhotos) }) {
            if (vm.hasPhotoTemplate) {
                // requiredProgress is read as a pair of done and total counts.
                val (done, total) = vm.requiredProgress
                Text("必传照片 $done/$total", color = textPrimary, fontSize = 13.sp)
                vm.nextRequiredItem?.let { Text("下一张：${it.name}", color = brandOrange, fontSize = 13.sp) }
            }
            if (vm.pendingPhotoCount > 0) Text("有 ${vm.pendingPhotoCount} 张待传，有网络后自动补传", color = warningAmber, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shows at most the last four photos in list order, and tapping any of them opens
                // the full photo page.
                o.photos.orEmpty().takeLast(4).forEach { p ->
                    AsyncImage(
                        model = PhotoUrls.thumb(p), contentDescription = p.photoTypeName, contentScale = ContentScale.Crop,
                        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(dividerColor).clickable(onClick = onOpenPhotos),
                    )
                }
            }
            stage.photoTitle()?.let { StepPhotoSection(it, onOpenPhotos) }
        }
        if (stage.needsSignature()) SectionCard("电子签字") {
            // Tow orders always ask for the receiver's signature. Other orders use the stage's
            // owner label.
            Text("需${if (o.isTow) "接车人签名" else stage.ownerSignLabel()}和技师签名", color = textSecondary, fontSize = 12.sp)
            vm.missingSignatures().takeIf { it.isNotEmpty() }?.let { Text("还差：${it.joinToString("、")}", color = dangerRed, fontSize = 12.sp) }
            SignatureSection(vm)
        }
        SectionCard("录音与视频") { MediaSection(vm) }
        if (stage != WorkStage.OFFER) SectionCard("里程与现场", {
            if (!stage.isFinal) {
                SmallAction("填报里程") { onDialog(DetailDialog.MILEAGE) }
                SmallAction("现场情况") { onDialog(DetailDialog.SITE) }
            }
        }) {
            // Only filled distances are listed, joined by ，; with only 去程 and 返程 set there are two
            // entries. The filter guarantees that the !! never sees null.
            val km = listOf("去程" to o.mileageGo, "拖运" to o.mileageWork, "返程" to o.mileageBack, "其他" to o.mileageOther)
                .filter { it.second != null }.joinToString("，") { "${it.first} ${numText(it.second!!)} 公里" }
            Text(km.ifEmpty { "未填报里程" }, color = textPrimary, fontSize = 13.sp)
            if (o.wheelCount != null || o.undergroundFloor != null) {
                // Floor 0 shows 地面 and floor n shows 负n层; a missing value shows "-".
                Text("小轮 ${o.wheelCount ?: "-"} 个 · 地库 ${o.undergroundFloor?.let { if (it == 0) "地面" else "负${it}层" } ?: "-"}", color = textSecondary, fontSize = 13.sp)
            }
            if (o.missingMileage.isNotEmpty()) Text("待填：${o.missingMileage.joinToString("、") { it.name }}", color = dangerRed, fontSize = 12.sp)
        }
        SectionCard("费用与收款", {
            // Surcharge and settlement edits are offered only when the view model allows money
            // edits and the order is past OFFER.
            if (vm.canEditMoney && stage != WorkStage.OFFER) {
                SmallAction("附加费") { onDialog(DetailDialog.SURCHARGE) }
                SmallAction("收款") { onDialog(DetailDialog.SETTLE) }
            }
        }) {
            InfoRow("订单费用", listOfNotNull(NumberFmt.money(o.fee), o.feeType).joinToString(" · "))
            o.surchargeItems.forEach { InfoRow(it.name, NumberFmt.money(it.amount)) }
            InfoRow("附加费合计", NumberFmt.money(o.surchargeAmount))
            InfoRow("结算方式", o.settlementTypeName ?: o.settlementTypeRaw ?: o.settlementType)
            // Only the settleState values "settled" and "skipped" are recognised; anything else,
            // including null, shows as 待记录.
            InfoRow("收款", when (vm.settleState) {
                "settled" -> "已记录收款 ${NumberFmt.money(o.settleAmount) ?: ""}"
                "skipped" -> "稍后收款"
                else -> "待记录"
            })
        }
        // Each label/handler pair is kept only when its condition holds, and listOfNotNull drops
        // the rest, so the list can hold zero to four actions.
        val actions = listOfNotNull(
            ("电子工单" to { vm.generateEleOrder { url -> Navigator.openUrl(ctx, url) } }).takeIf { stage != WorkStage.OFFER && stage != WorkStage.CANCELLED },
            ("报备异常" to { onDialog(DetailDialog.REPORT) }).takeIf { vm.canReport },
            ("放空" to { onDialog(DetailDialog.EMPTY_RUN) }).takeIf { vm.canEmptyRun },
            ("拒单" to { onDialog(DetailDialog.REJECT) }).takeIf { vm.canReject },
        )
        if (actions.isNotEmpty()) SectionCard("更多操作") {
            o.eleOrderNo?.let { Text("电子工单：$it（${TimeFmt.mdHm(o.eleOrderAt)}）", color = textSecondary, fontSize = 12.sp) }
            // Lays out two buttons per row. With three actions, the second row holds one button.
            actions.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { (label, act) ->
                        OutlinedButton(onClick = act, enabled = !vm.submitting, modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp)) { Text(label) }
                    }
                    // A lone button is paired with a spacer of equal weight, so it keeps half the
                    // row width instead of stretching.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
        SectionCard("作业记录") {
            val events = o.events.orEmpty()
            if (events.isEmpty()) Text("暂无记录", color = textTertiary, fontSize = 13.sp)
            // Shows events in reverse of the list order. An empty list shows only the 暂无记录 line.
            events.asReversed().forEach { e ->
                Row {
                    Text(e.eventLabel ?: Labels.eventOf(e.event), Modifier.weight(1f), color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    Text(TimeFmt.mdHm(e.createdAt), color = textTertiary, fontSize = 12.sp)
                }
                // Joins technician name, source and remark with " · ". A source missing from
                // SOURCE_LABEL shows as its raw value, and a blank remark is dropped.
                val sub = listOfNotNull(e.technicianName, e.source?.let { Labels.SOURCE_LABEL[it] ?: it }, e.remark?.ifBlank { null }).joinToString(" · ")
                if (sub.isNotEmpty()) Text(sub, color = textSecondary, fontSize = 12.sp)
            }
        }
    }
}

/** 顶部橙色卡：标题、订单状态、执行状态与节点、类型/费用/平台、派单信息。 */
@Composable
private fun HeaderCard(o: RescueOrder) {
    val status = Labels.statusOf(o.status)
    Column(
        Modifier.fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(BrandOrange, BrandOrangeDark)), RoundedCornerShape(14.dp))
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Labels.orderTitle(o), Modifier.weight(1f), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(
                status.label, color = Color.White, fontSize = 12.sp,
                modifier = Modifier.background(Color.White.copy(alpha = 0.2f), RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
        val white = Color.White.copy(alpha = 0.88f)
        // The order number gets its own line only when the title is something other than the
        // number itself.
        if (Labels.orderTitle(o) != o.orderNo) Text("单号 ${o.orderNo}", color = white, fontSize = 12.sp)
        Text(
            listOfNotNull(Labels.rescueTypeOf(o), o.platformId?.let { Labels.PLATFORM_NAME[it] }, o.serviceItem).joinToString(" · "),
            color = Color.White, fontSize = 14.sp,
        )
        // An execution status missing from EXECUTION_STATUS is shown raw. The node falls back to
        // the stage title when workNodeName is null.
        Text(
            "执行：${o.executionStatus?.let { Labels.EXECUTION_STATUS[it]?.label ?: it } ?: "-"} · ${o.workNodeName ?: o.stage().title}",
            color = white, fontSize = 12.sp,
        )
        Text(
            listOfNotNull("派单 ${TimeFmt.mdHm(o.createdAt)}", o.senderName, o.appointmentTime?.let { "预约 ${TimeFmt.mdHm(it)}" }).joinToString(" · "),
            color = white, fontSize = 12.sp,
        )
    }
}

/** 阶段条：WorkStage.STRIP 七个阶段，已走过的为橙色；订单结束时只显示结束。 */
@Composable
private fun StageStrip(stage: WorkStage) {
    // A cancelled order shows only the stage title, with no strip and no 当前 line.
    if (stage == WorkStage.CANCELLED) {
        Text(stage.title, color = textTertiary, fontSize = 14.sp)
        return
    }
    Row(Modifier.fillMaxWidth()) {
        WorkStage.STRIP.forEach { s ->
            val reached = s.index <= stage.index
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(12.dp).background(if (reached) brandOrange else dividerColor, CircleShape))
                Spacer(Modifier.height(4.dp))
                Text(
                    s.short, fontSize = 11.sp, color = if (reached) brandOrange else textTertiary,
                    fontWeight = if (s == stage) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
    Text("当前：${stage.title}", color = textPrimary, fontSize = 13.sp)
}

/** 底部一键动作：到达先核对车牌；需要沟通记录时先填；待完工时另有完工填报。 */
@Composable
private fun StageBar(vm: OrderDetailViewModel, onDialog: (DetailDialog) -> Unit, onOpenComplete: () -> Unit) {
    // Without a stage action the whole bar is omitted.
    val action = vm.stageAction ?: return
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The completion-form button appears only while the stage is TO_AUDIT.
        if (vm.stage == WorkStage.TO_AUDIT) {
            OutlinedButton(onOpenComplete, Modifier.weight(1f).height(46.dp), shape = RoundedCornerShape(10.dp)) { Text("完工填报") }
        }
        // The checks run in order. Any action containing "arrive" opens the plate check first. An
        // ACCEPTED order that needs contact and has no log opens the contact dialog. Otherwise the
        // events run directly.
        Button(
            onClick = {
                when {
                    "arrive" in action.events -> onDialog(DetailDialog.PLATE)
                    vm.stage == WorkStage.ACCEPTED && vm.contactRequired && !vm.hasContactLog -> onDialog(DetailDialog.CONTACT)
                    else -> vm.runStageAction(action.events)
                }
            },
            enabled = !vm.submitting,
            modifier = Modifier.weight(1.4f).height(46.dp),
            shape = RoundedCornerShape(10.dp),
        ) {
            // The label turns into a spinner while submitting, and the button is disabled at the
            // same time.
            if (vm.submitting) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            else Text(action.label)
        }
    }
}

/** 完工后的覆盖层，点「好的」关闭。 */
@Composable
private fun DoneOverlay(onDismiss: () -> Unit) {
    // A 45% black scrim covers the page behind the card, which can be closed only through its
    // button.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)).clickable(enabled = false) {}, contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(32.dp).background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp)).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("✅ 已提交完工", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Text("订单已提交审核，等待调度结算", color = textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(14.dp))
            Button(onDismiss, shape = RoundedCornerShape(10.dp)) { Text("好的") }
        }
    }
}

/** 白底圆角卡片，标题行右侧可放小按钮。 */
@Composable
internal fun SectionCard(title: String, actions: @Composable RowScope.() -> Unit = {}, content: @Composable ColumnScope.() -> Unit) {
    // Column spacing of 6dp separates the title row from the content. Actions are placed at the
    // end of the title row, after the weighted title.
    Column(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            actions()
        }
        content()
    }
}

@Composable
private fun InfoRow(label: String, value: String?, action: @Composable () -> Unit = {}) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(76.dp), color = textTertiary, fontSize = 13.sp)
        // A null or blank value shows "-". The label column is fixed at 76dp so values line up
        // across rows.
        Text(value?.ifBlank { null } ?: "-", Modifier.weight(1f), color = textPrimary, fontSize = 13.sp)
        action()
    }
}

@Composable
private fun SmallAction(text: String, onClick: () -> Unit) {
    // Narrow horizontal padding keeps several of these buttons on one line next to a label.
    TextButton(onClick, contentPadding = PaddingValues(horizontal = 8.dp)) { Text(text, color = brandOrange, fontSize = 13.sp) }
}

/** 一行地址：有有效坐标时可看地图、可导航。 */
@Composable
private fun PlaceRow(
    marker: String, address: String?, lat: Double?, lng: Double?,
    onOpenMap: (Double, Double, String) -> Unit, extra: @Composable () -> Unit = {},
) {
    val ctx = LocalContext.current
    // A point exists only when both coordinates are present and valid. Otherwise the map and
    // navigation buttons are left out.
    val point = if (lat != null && lng != null) GeoPoint(lat, lng).takeIf { it.isValid } else null
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The rescue marker "救" gets its own badge colour, and any other marker, such as "终", uses
        // warningAmber.
        Text(
            marker, color = Color.White, fontSize = 11.sp,
            modifier = Modifier.background(if (marker == "救") Color(0xFF1677FF) else warningAmber, RoundedCornerShape(4.dp)).padding(horizontal = 4.dp, vertical = 1.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(address ?: "待补充", Modifier.weight(1f), color = textPrimary, fontSize = 13.sp)
        if (point != null) {
            // A missing address is passed as an empty string to both the map and navigation.
            SmallAction("地图") { onOpenMap(point.lat, point.lng, address.orEmpty()) }
            SmallAction("导航") { Navigator.navigate(ctx, point, address.orEmpty()) }
        }
        extra()
    }
}
