/*
 * Renders the order-detail dialogs and the full-screen completion form. Both read their starting
 * values from the RescueOrder and write back through OrderDetailViewModel. DetailDialogHost shows
 * one dialog per DetailDialog value, and each keeps its inputs in remembered MutableState seeded
 * once from the order, so a reload of the order does not overwrite what is being typed. Most
 * dialogs go through FormDialog, whose confirm button is disabled while the view model is
 * submitting. Choice lists come from the view model's dictionaries, with fallbacks when a list is
 * absent. CompleteTaskPage gathers mileage, wheel count, fees, note, amount and settlement type
 * and sends them in one submitCompletion call.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.almerex.rescue.technician.data.api.SurchargeItemRequest
import com.almerex.rescue.technician.data.model.DictItem
import com.almerex.rescue.technician.data.model.FlowProfile
import com.almerex.rescue.technician.data.model.RescueOrder
import com.almerex.rescue.technician.location.GeoPoint
import com.almerex.rescue.technician.ui.theme.brandOrange
import com.almerex.rescue.technician.ui.theme.textPrimary
import com.almerex.rescue.technician.ui.theme.textSecondary

/** 详情页上的弹窗。 */
internal enum class DetailDialog { CONTACT, ETA, PLATE, REJECT, REPORT, EMPTY_RUN, MILEAGE, SITE, SURCHARGE, SETTLE, DESTINATION }

/** 完工填报页的费用项（与附加费字典的 code 对应）。 */
private val FEE_CODES = listOf("toll", "toll_go", "toll_back", "parking", "winch", "wait", "overtime", "other")

/**
 * Prefill helper for text fields: a null value gives an empty string, so an unset mileage or fee
 * shows a blank field rather than a number.
 */
private fun Double?.kmText(): String = this?.let(::numText).orEmpty()

/** 按 [which] 显示对应弹窗；各弹窗成功后调用 [onDismiss] 关闭。 */
@Composable
internal fun DetailDialogHost(which: DetailDialog, vm: OrderDetailViewModel, o: RescueOrder, onDismiss: () -> Unit) {
    // dicts is null until dictionaries are available, and every list read from it falls back to
    // empty.
    val dicts = vm.dicts
    // busy is handed to FormDialog, which disables its confirm button while a submission is
    // running.
    val busy = vm.submitting
    when (which) {
        DetailDialog.CONTACT -> {
            // Seeded once from the order's saved note. onDismiss is passed into saveContact, so
            // closing the dialog is left to the view model.
            val note = remember { mutableStateOf(o.contactNote.orEmpty()) }
            FormDialog("沟通记录", busy, onDismiss, { vm.saveContact(note.value, onDismiss) }) {
                Text("写清：确认故障、确认位置、告知到达时间", color = textSecondary, fontSize = 12.sp)
                TextInput(note, "例：电瓶亏电，车停地库负二层，约 30 分钟到")
            }
        }
        DetailDialog.ETA -> {
            val minutes = remember { mutableStateOf(o.etaMinutes?.toString().orEmpty()) }
            // Blank input becomes 0 minutes. Unlike the dialogs that pass onDismiss into the view
            // model, this one calls onDismiss right after saveEta.
            FormDialog("预计到达", busy, onDismiss, { vm.saveEta(minutes.value.toIntOrNull() ?: 0); onDismiss() }) {
                // The change handler keeps only digits, so pasted "30 分" becomes "30" and an empty
                // field falls back to 0 on confirm.
                OutlinedTextField(
                    minutes.value, { v -> minutes.value = v.filter { it.isDigit() } },
                    singleLine = true, suffix = { Text("分钟") }, shape = RoundedCornerShape(10.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        DetailDialog.PLATE -> {
            // Both buttons run the current stage action's events and pass true or false for
            // whether the plate matched. Either button then closes the dialog at once. With no
            // stage action the event list is empty.
            val events = vm.stageAction?.events.orEmpty()
            AlertDialog(
                onDismissRequest = onDismiss,
                title = { Text("核对车牌") },
                text = { Text("现场车辆的车牌是否为「${o.vehiclePlate ?: "-"}」？") },
                confirmButton = { TextButton({ vm.runStageAction(events, true); onDismiss() }) { Text("一致，确认到达", color = brandOrange) } },
                dismissButton = { TextButton({ vm.runStageAction(events, false); onDismiss() }) { Text("不一致") } },
            )
        }
        DetailDialog.REJECT -> {
            val reasons = dicts?.rejectReasons.orEmpty()
            val picked = remember { mutableStateOf<String?>(null) }
            val note = remember { mutableStateOf("") }
            // picked stays null until a chip is tapped, so the matching DictItem handed to the
            // confirm action can be null. The reject callback closes the dialog and then reloads
            // the order with vm.load().
            val confirm = RejectDialogConfirmAction({ code, text -> vm.reject(code, text) { onDismiss(); vm.load() } }, reasons.firstOrNull { it.code == picked.value }, note.value)
            FormDialog("拒单", busy, onDismiss, confirm) {
                // DictChips wants a factory from DictItem to click handler, and
                // RejectDialogPickFirstAction builds that handler for each chip.
                DictChips(reasons, picked.value) { RejectDialogPickFirstAction(it, picked) }
                OutlinedTextField(
                    note.value, RejectDialogNoteAction(note), placeholder = { Text("说明拒单原因（必填）") },
                    minLines = 2, shape = RoundedCornerShape(10.dp), modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        DetailDialog.REPORT -> {
            val type = remember { mutableStateOf<String?>(null) }
            val note = remember { mutableStateOf("") }
            FormDialog("报备异常", busy, onDismiss, { vm.reportAbnormal(type.value, note.value, onDismiss) }) {
                // The outer lambda receives a DictItem and returns the inner lambda, which is the
                // click handler that stores that item's code.
                DictChips(dicts?.reportTypes.orEmpty(), type.value) { { type.value = it.code } }
                NoteSection(note)
            }
        }
        DetailDialog.EMPTY_RUN -> {
            val types = dicts?.emptyRunTypes.orEmpty()
            // Preselects the first empty-run type from the dictionary, or "onsite" when there is
            // none, so the type sent is never null. The reason may still be null when no reason
            // chip is tapped.
            val type = remember { mutableStateOf(types.firstOrNull()?.code ?: "onsite") }
            val reason = remember { mutableStateOf<String?>(null) }
            val note = remember { mutableStateOf("") }
            // After emptyRun finishes, the callback closes the dialog and reloads the order.
            FormDialog("放空", busy, onDismiss, { vm.emptyRun(type.value, reason.value, note.value) { onDismiss(); vm.load() } }) {
                Text("放空类型", color = textPrimary, fontSize = 13.sp)
                DictChips(types, type.value) { { type.value = it.code } }
                Text("放空原因", color = textPrimary, fontSize = 13.sp)
                DictChips(dicts?.emptyRunReasons.orEmpty(), reason.value) { { reason.value = it.code } }
                NoteSection(note)
            }
        }
        DetailDialog.MILEAGE -> {
            val go = remember { mutableStateOf(o.mileageGo.kmText()) }
            val work = remember { mutableStateOf(o.mileageWork.kmText()) }
            val back = remember { mutableStateOf(o.mileageBack.kmText()) }
            val other = remember { mutableStateOf(o.mileageOther.kmText()) }
            FormDialog("填报里程", busy, onDismiss, {
                // Each field that does not parse as a number is sent as null; for example, "12.5"
                // becomes 12.5 and "" becomes null.
                vm.saveMileage(go.value.toDoubleOrNull(), work.value.toDoubleOrNull(), back.value.toDoubleOrNull(), onDone = onDismiss)
            }) {
                // saveMileage 不带其他里程，这里不显示该项（完工填报页可填）。
                MileageSection(go, work, back, (o.flow ?: FlowProfile()).copy(extraMileage = false), other)
            }
        }
        DetailDialog.SITE -> {
            // -1 means "not chosen". On confirm, takeIf { it >= 0 } turns it back into null, while
            // 0 (无 or ground level) is sent as 0.
            val wheel = remember { mutableStateOf(o.wheelCount ?: -1) }
            val floor = remember { mutableStateOf(o.undergroundFloor ?: -1) }
            FormDialog("现场情况", busy, onDismiss, {
                vm.saveSiteCondition(wheel.value.takeIf { it >= 0 }, floor.value.takeIf { it >= 0 }, onDismiss)
            }) {
                Text("小轮数量", color = textPrimary, fontSize = 13.sp)
                // Offers five wheel choices, 0 to 4, with 无 as the label for 0. All choices write
                // into the same wheel state.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { (0..4).forEach { WheelOption(it, if (it == 0) "无" else "", wheel) } }
                Text("地库层数", color = textPrimary, fontSize = 13.sp)
                // Offers floors 0 to 3, with 地面 for 0 and 负 for the basement levels, writing into
                // floor.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { (0..3).forEach { WheelOption(it, if (it == 0) "地面" else "负", floor) } }
            }
        }
        DetailDialog.SURCHARGE -> {
            val catalog = dicts?.surchargeItems.orEmpty()
            // Maps each surcharge code to its amount text, seeded from the order's items. A
            // checkbox shows as on exactly when its code is a key in this map.
            val picked = remember { mutableStateOf(o.surchargeItems.associate { it.code to numText(it.amount) }) }
            val custom = remember { mutableStateOf("") }
            val note = remember { mutableStateOf(o.surchargeNote.orEmpty()) }
            // The name lookup gives the catalog name for a code, or the code itself when the
            // catalog has no such code.
            val confirm = SurchargeConfirmAction(
                catalog, { items, n -> vm.saveSurcharge(items, n, onDismiss) }, custom, picked,
                { code -> catalog.firstOrNull { it.code == code }?.name ?: code }, note,
            )
            FormDialog("附加费", busy, onDismiss, confirm) {
                // With an empty catalog there is one free amount field held in custom, and the
                // loop below adds nothing. With a catalog, each item gets a checkbox instead.
                if (catalog.isEmpty()) MoneyInput("附加费", custom.value, onValueChange = SurchargeAmountChange(custom))
                catalog.forEach { item ->
                    val on = item.code in picked.value
                    // toggleable on the whole row makes the label tappable too. The Checkbox gets
                    // a null handler, so it only shows state and takes no click of its own.
                    Row(Modifier.toggleable(on, onValueChange = SurchargePickToggle(item, picked)), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(on, null)
                        Text(item.name, color = textPrimary, fontSize = 14.sp)
                    }
                    // The amount field for an item appears only while its code is checked, and it
                    // is prefilled from picked.
                    if (on) MoneyInput(item.name, picked.value[item.code].orEmpty(), onValueChange = SurchargePickValueChange(item, picked))
                }
                OutlinedTextField(
                    note.value, SurchargeNoteChange(note), placeholder = { Text("备注（选填）") },
                    shape = RoundedCornerShape(10.dp), modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        DetailDialog.SETTLE -> {
            val types = dicts?.settlementTypes.orEmpty()
            // Starts from the order's settlement type, which may be null.
            val selected = remember { mutableStateOf(o.settlementType) }
            val amount = remember { mutableStateOf(o.settleAmount?.let(::numText).orEmpty()) }
            val skip = remember { mutableStateOf(false) }
            // A null type is skipped by let, so vm.settle is only called with a non-null type.
            val confirm = SettleDialogConfirmAction({ type, a, s -> type?.let { vm.settle(it, a, s, onDismiss) } }, selected, amount, skip)
            // While no type is selected, FormDialog treats the dialog as busy, so confirm stays
            // disabled until a chip is picked.
            FormDialog("登记收款", busy || selected.value == null, onDismiss, confirm) {
                // 字典没下发时按五种标准方式选。
                if (types.isEmpty()) SettleSection(selected) else DictChips(types, selected.value) { SettleDialogPickAction(it, selected) }
                MoneyInput("实收金额", amount.value, onValueChange = SettleDialogAmountAction(amount))
                // The whole row toggles skip, and the Checkbox only mirrors it, the same pattern
                // as the surcharge rows.
                Row(Modifier.toggleable(skip.value, onValueChange = SettleDialogSkipAction(skip)), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(skip.value, null)
                    Text("稍后收款（暂不登记金额）", color = textPrimary, fontSize = 14.sp)
                }
            }
        }
        // The rescue location is offered as a fallback point only when both of its coordinates are
        // present. Search and reverse lookup are delegated to the view model.
        DetailDialog.DESTINATION -> DestinationPickerDialog(
            initialAddress = o.destinationAddress, initialLat = o.destinationLat, initialLng = o.destinationLng,
            fallback = if (o.locationLat != null && o.locationLng != null) GeoPoint(o.locationLat, o.locationLng) else null,
            busy = busy, onSearch = vm::searchPlaces, onReverse = vm::reversePlace, onDismiss = onDismiss,
            onConfirm = { address, lat, lng -> vm.updateDestination(address, lat, lng, onDismiss) },
        )
    }
}

/** 表单弹窗：标题、可滚动内容、确定/取消。 */
@Composable
private fun FormDialog(title: String, busy: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // busy disables only the confirm button. Cancel and tapping outside still call onDismiss, so a
    // dialog can be closed while a save is running. The content column scrolls, so long lists such
    // as the surcharge catalog fit.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp), content = content) },
        confirmButton = { TextButton(onConfirm, enabled = !busy) { Text("确定", color = brandOrange) } },
        dismissButton = { TextButton(onDismiss) { Text("取消", color = textSecondary) } },
    )
}

@Composable
private fun TextInput(state: MutableState<String>, placeholder: String) {
    // Bound directly to the caller's state and at least three lines tall; every keystroke is
    // stored unfiltered.
    OutlinedTextField(
        state.value, { state.value = it }, placeholder = { Text(placeholder) },
        minLines = 3, shape = RoundedCornerShape(10.dp), modifier = Modifier.fillMaxWidth(),
    )
}

/** 字典单选标签，[pick] 给出点某项时的动作。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DictChips(items: List<DictItem>, selected: String?, pick: (DictItem) -> () -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A chip is marked selected when its code equals selected, so a null or unknown code
        // leaves every chip off. pick(it) is called during composition to build each chip's
        // handler, not when the chip is clicked.
        items.forEach { FilterChip(selected = it.code == selected, onClick = pick(it), label = { Text(it.name, fontSize = 12.sp) }) }
    }
}

/**
 * 完工填报页：里程、小轮、各项费用、实收金额与结算方式，一次提交（submitCompletion 依次保存后上报完工）。
 * 费用与金额按订单已有的值预填。
 */
@Composable
internal fun CompleteTaskPage(vm: OrderDetailViewModel, o: RescueOrder, onOpenPhotos: () -> Unit, onClose: () -> Unit) {
    // A missing flow profile falls back to FlowProfile() defaults, which are passed to the
    // mileage, wheel and fee sections.
    val flow = o.flow ?: FlowProfile()
    // One text state for each FEE_CODES entry, prefilled from the order's surcharge item with the
    // same code. Every getValue below must use a code from FEE_CODES, or it throws.
    val fees = remember { FEE_CODES.associateWith { c -> mutableStateOf(o.surchargeItems.firstOrNull { it.code == c }?.amount.kmText()) } }
    val go = remember { mutableStateOf(o.mileageGo.kmText()) }
    val work = remember { mutableStateOf(o.mileageWork.kmText()) }
    val back = remember { mutableStateOf(o.mileageBack.kmText()) }
    val other = remember { mutableStateOf(o.mileageOther.kmText()) }
    // Defaults to 0 rather than the SITE dialog's -1, so a wheel count is always submitted.
    val wheel = remember { mutableStateOf(o.wheelCount ?: 0) }
    val amount = remember { mutableStateOf(o.settleAmount.kmText()) }
    // Falls back to the cash code when the order has no settlement type.
    val settleType = remember { mutableStateOf(o.settlementType ?: SettleType.CASH.code) }
    val note = remember { mutableStateOf(o.surchargeNote.orEmpty()) }
    val catalog = vm.dicts?.surchargeItems.orEmpty()
    // Options are code and name pairs from the dictionary. When that list is empty or missing,
    // every SettleType entry is used with its own text.
    val options = vm.dicts?.settlementTypes.orEmpty().map { it.code to it.name }.ifEmpty { SettleType.entries.map { it.code to it.text } }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text("完工填报", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard("里程") { MileageSection(go, work, back, flow, other) }
            SectionCard("现场情况") {
                CompleteTaskWheelContent(
                    onOpenPhotos, vm.submitting, wheel,
                    wheelPhotoNeeded = flow.wheelPhotoRequired && wheel.value > 0,
                    wheelPhotoDone = vm.photoReqs?.items.orEmpty().any { "小轮" in it.name && it.uploaded },
                )
            }
            SectionCard("费用与收款") {
                // Passes the fee states by code. The "other" fee is not included here and is
                // edited separately under 其他费用.
                CompleteTaskScreenContent(
                    flow, fees.getValue("toll_go"), fees.getValue("toll_back"), fees.getValue("toll"), fees.getValue("parking"),
                    fees.getValue("winch"), fees.getValue("wait"), fees.getValue("overtime"), amount, options, vm.submitting, settleType, o,
                )
            }
            SectionCard("其他费用与备注") {
                AmountField("其他费用", fees.getValue("other"))
                NoteSection(note)
            }
        }
        Button(
            onClick = {
                val items = FEE_CODES.mapNotNull { c ->
                    fees.getValue(c).value.toDoubleOrNull()?.let { SurchargeItemRequest(c, it, catalog.firstOrNull { d -> d.code == c }?.name) }
                }
                vm.submitCompletion(
                    go.value.toDoubleOrNull(), work.value.toDoubleOrNull(), back.value.toDoubleOrNull(), other.value.toDoubleOrNull(),
                    wheel.value, items, note.value.ifBlank { null }, settleType.value, amount.value.toDoubleOrNull(), onDone = onClose,
                )
            },
            enabled = !vm.submitting,
            modifier = Modifier.fillMaxWidth().padding(14.dp).height(46.dp),
            shape = RoundedCornerShape(10.dp),
        ) { Text("提交完工") }
    }
}
