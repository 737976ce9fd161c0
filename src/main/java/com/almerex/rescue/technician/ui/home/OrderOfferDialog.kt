/*
 * Renders a dispatch offer for a rescue order in two forms: a modal dialog and a tappable banner
 * that raises onClick. The dialog shows trip markers, address, vehicle and settlement details,
 * then a reject/accept button row. The dialog keeps two pieces of local state, the reject-mode
 * flag and the typed reason, and uses the flag to swap its button row between accept mode and
 * reject mode. The caller owns busy: while it is true, dismissal, the close button and every
 * action button are disabled, and the primary button shows a spinner instead of its label. Results
 * leave only through the onAccept, onReject(reason) and onDismiss callbacks.
 */
package com.almerex.rescue.technician.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.almerex.rescue.technician.data.model.RescueOrder
import com.almerex.rescue.technician.ui.theme.BrandOrange
import com.almerex.rescue.technician.ui.theme.BrandOrangeDark
import com.almerex.rescue.technician.ui.theme.DangerRed
import com.almerex.rescue.technician.ui.theme.DividerColor
import com.almerex.rescue.technician.ui.theme.TextPrimary
import com.almerex.rescue.technician.ui.theme.TextSecondary
import com.almerex.rescue.technician.ui.theme.TextTertiary
import com.almerex.rescue.technician.ui.theme.WarningAmber
import com.almerex.rescue.technician.util.Labels

/**
 * 派单弹窗
 * 橙-深橙渐变标题栏 + 关闭按钮 + 行程行(我/救/终) + 地址/车辆/结算信息 +
 * 单号 + 拒绝/接单双按钮。
 */
@Composable
fun OrderOfferDialog(
    order: RescueOrder,
    busy: Boolean,
    onAccept: () -> Unit,
    onReject: (reason: String) -> Unit,
    onDismiss: () -> Unit
) {
    // Reject-mode flag, kept by remember across recompositions but reset when the dialog leaves
    // composition, so a reopened dialog starts in accept mode.
    var rejecting by remember { mutableStateOf(false) }
    // Typed rejection reason; Cancel does not clear it, so going back into reject mode shows the
    // earlier text again.
    var reason by remember { mutableStateOf("") }

    // Back press and outside taps are ignored while busy is true, so the dialog stays up while an
    // accept or reject is in flight.
    Dialog(onDismissRequest = { if (!busy) onDismiss() }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp))
        ) {
            // 顶部橙色渐变标题栏
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.horizontalGradient(listOf(BrandOrange, BrandOrangeDark)),
                        RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
                    )
                    .padding(start = 14.dp, end = 4.dp, top = 8.dp, bottom = 8.dp)
            ) {
                // The title takes the remaining width through weight(1f), which keeps the close
                // button pinned at the right edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = Labels.rescueTypeOf(order),
                        color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f)
                    )
                    // Disabled while busy, matching the guard on onDismissRequest.
                    IconButton(onClick = onDismiss, enabled = !busy) {
                        Icon(Icons.Filled.Close, null, tint = Color.White)
                    }
                }
            }

            Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                // 行程行：我 → [救] → [终]
                TripLine()
                Spacer(Modifier.height(10.dp))
                // Blank platform numbers become null here, so the order-number line further down
                // is left out instead of showing a label with nothing after it.
                val platformOrderNo = order.platformOrderNo?.takeIf { it.isNotBlank() }
                // The address falls back to its placeholder only when it is null; an empty or
                // blank string is shown as is, unlike the plate, model and order number, which are
                // blank-filtered.
                OfferRow(
                    marker = "救", markerColor = Color(0xFF1677FF),
                    text = order.locationAddress ?: "救援地点待补充"
                )
                Spacer(Modifier.height(6.dp))
                OfferRow(
                    marker = "终", markerColor = WarningAmber,
                    text = order.destinationAddress ?: "目的地待补充"
                )
                Spacer(Modifier.height(6.dp))
                // Plate and model are each dropped when null or blank, and whatever is left is
                // joined with a space: plate "A123" with a blank model gives "A123". If both are
                // dropped, joinToString returns "" and the row shows the unknown-model
                // placeholder.
                val carInfo = listOfNotNull(
                    order.vehiclePlate?.takeIf { it.isNotBlank() },
                    order.vehicleModel?.takeIf { it.isNotBlank() }
                ).joinToString(" ")
                OfferRow(
                    marker = "车", markerColor = TextTertiary,
                    text = carInfo.ifBlank { "车型未知" }
                )

                // 结算信息：结算类型（无名称时回退调度标记）、预估总公里数、预约时间
                val infoRows = mutableListOf<String>()
                // Settlement label precedence is settlementTypeName first, then the feeType value
                // prefixed as a dispatch flag, then "unspecified". Because this row is always
                // added, infoRows is never empty.
                infoRows += "结算类型：" + (order.settlementTypeName
                    ?: order.feeType?.let { "调度标记 $it" } ?: "未指定")
                // The km row uses estimateKm's toString with a KM suffix and is skipped when null.
                // The appointment row below keeps only the first 16 characters and turns every 'T'
                // into a space, so "yyyy-MM-ddTHH:mm:ss" becomes "yyyy-MM-dd HH:mm". Shorter
                // strings are kept whole.
                order.estimateKm?.let { infoRows += "总公里数（预估）：$it KM" }
                // 预约时间：有则显示，截到分钟并把 T 换成空格
                order.appointmentTime?.let { infoRows += "预约时间：${it.take(16).replace('T', ' ')}" }
                // Always true, because the settlement row is added unconditionally above.
                if (infoRows.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    for (row in infoRows) {
                        Text(row, color = TextSecondary, fontSize = 12.sp)
                    }
                }
                // 单号：有则显示
                platformOrderNo?.let {
                    // Reached only for a non-blank platform number, because of the filtering done
                    // when platformOrderNo was computed.
                    Spacer(Modifier.height(8.dp))
                    Text(text = "单号 $it", color = TextTertiary, fontSize = 11.sp)
                }

                Spacer(Modifier.height(14.dp))

                // Reject mode replaces the accept row with a reason field and its own
                // Cancel/Confirm pair; flipping rejecting recomposes into the other branch.
                if (rejecting) {
                    OutlinedTextField(
                        value = reason,
                        onValueChange = { reason = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("填写拒绝原因（必填）") },
                        minLines = 2
                    )
                    Spacer(Modifier.height(10.dp))
                    // 拒绝模式双按钮
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Cancel only leaves reject mode; it calls no callback and keeps the typed
                        // reason.
                        OutlinedButton(
                            onClick = { rejecting = false },
                            modifier = Modifier.weight(1f),
                            enabled = !busy, shape = RoundedCornerShape(10.dp)
                        ) { Text("取消") }
                        // Confirm stays disabled until the reason is non-blank, which is how the
                        // required reason is enforced. The reason is passed untrimmed, so "  late
                        // " is sent with its spaces.
                        Button(
                            onClick = { onReject(reason) },
                            modifier = Modifier.weight(1f),
                            enabled = !busy && reason.isNotBlank(),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = DangerRed)
                        ) {
                            // While busy, the button is disabled and shows a fixed 18dp white
                            // spinner in place of its label.
                            if (busy) CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp, color = Color.White
                            ) else Text("确认拒绝")
                        }
                    }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Here Reject only switches into reject mode; onReject is not called until
                        // a reason is confirmed.
                        OutlinedButton(
                            onClick = { rejecting = true },
                            modifier = Modifier.weight(1f).height(46.dp),
                            enabled = !busy, shape = RoundedCornerShape(10.dp)
                        ) { Text("拒绝") }
                        // Accept calls onAccept directly with no confirmation step; the 1.4 to 1
                        // weights make it wider than Reject.
                        Button(
                            onClick = onAccept,
                            modifier = Modifier.weight(1.4f).height(46.dp),
                            enabled = !busy,
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = BrandOrange)
                        ) {
                            if (busy) CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp, color = Color.White
                            ) else Text("接单", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws three marker dots joined by two 1dp lines, which share the leftover width equally through
 * weight(1f). It takes no order data, so it looks the same for every offer.
 */
@Composable
private fun TripLine() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        LineDot("我", BrandOrange)
        Box(modifier = Modifier.weight(1f).height(1.dp).background(DividerColor))
        LineDot("救", Color(0xFF1677FF))
        Box(modifier = Modifier.weight(1f).height(1.dp).background(DividerColor))
        LineDot("终", WarningAmber)
    }
}

/**
 * One color argument styles the whole badge: full strength for the letter and 14% alpha for the
 * circular fill.
 */
@Composable
private fun LineDot(text: String, color: Color) {
    Box(
        modifier = Modifier
            .size(22.dp)
            .background(color.copy(alpha = 0.14f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Draws a smaller version of the LineDot badge, 18dp with 10sp text, followed by one line of text
 * that takes the remaining width and ends in an ellipsis when too long.
 */
@Composable
private fun OfferRow(marker: String, markerColor: Color, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(18.dp)
                .background(markerColor.copy(alpha = 0.14f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(text = marker, color = markerColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(8.dp))
        Text(text = text, color = TextPrimary, fontSize = 13.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f))
    }
}

/**
 * 顶部派单提示条
 * 浅橙底条 + 车辆图标 + 双行文本 + 「去看看」，点击触发 onClick。
 */
@Composable
fun OfferBanner(order: RescueOrder, onClick: () -> Unit) {
    // clickable comes before padding in the modifier chain, so taps on the padded area also
    // trigger onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(BrandOrange.copy(alpha = 0.10f), RoundedCornerShape(10.dp))
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.DirectionsCar, null,
            modifier = Modifier.size(18.dp), tint = BrandOrange)
        Spacer(Modifier.width(8.dp))
        // weight(1f) lets the two text lines fill the middle and pushes the trailing prompt to the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "有新的${Labels.rescueTypeOf(order)}单等你确认",
                color = BrandOrange, fontSize = 13.sp, fontWeight = FontWeight.Medium
            )
            // Falls back to the tap-for-details hint only when locationAddress is null; a blank
            // address renders as an empty line.
            Text(
                text = order.locationAddress ?: "点开查看详情",
                color = TextSecondary, fontSize = 11.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        Text(text = "去看看", color = BrandOrange, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
