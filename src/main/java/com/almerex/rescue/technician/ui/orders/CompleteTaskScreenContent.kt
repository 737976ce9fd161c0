/*
 * Renders the fee-entry and settlement-choice part of the task completion form. Every value lives
 * in a MutableState holder passed in by the caller. Each MoneyInput writes its edits straight back
 * into its holder, and the settlement chips write the chosen code into settleTypeState, so the
 * caller reads the results from those same holders. flow.tollSplit chooses between one combined
 * toll field and separate outbound and return fields. A closing hint explains how the settlement
 * type was preselected from the order's raw value.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.almerex.rescue.technician.data.model.FlowProfile
import com.almerex.rescue.technician.data.model.RescueOrder
import com.almerex.rescue.technician.ui.theme.brandOrange
import com.almerex.rescue.technician.ui.theme.brandOrangeSoft
import com.almerex.rescue.technician.ui.theme.dividerColor
import com.almerex.rescue.technician.ui.theme.textPrimary
import com.almerex.rescue.technician.ui.theme.textSecondary
import com.almerex.rescue.technician.ui.theme.textTertiary

/**
 * Emits its elements directly into the caller's layout, so the parent decides how they stack. The
 * busy flag only disables the settlement chips; the money inputs get no busy flag here.
 */
@Composable
internal fun CompleteTaskScreenContent(
    flow: FlowProfile,
    tollGoState: MutableState<String>,
    tollBackState: MutableState<String>,
    tollState: MutableState<String>,
    parkingState: MutableState<String>,
    winchState: MutableState<String>,
    waitState: MutableState<String>,
    overtimeState: MutableState<String>,
    amountState: MutableState<String>,
    settleOptions: List<Pair<String, String>>,
    busy: Boolean,
    settleTypeState: MutableState<String>,
    order: RescueOrder,
) {
    // When tollSplit is true, tollState is neither shown nor written. Otherwise tollGoState and
    // tollBackState stay untouched, so the caller must read the fields that match the flow.
    if (flow.tollSplit) {

        MoneyInput(
            label = "前往路桥费",
            value = tollGoState.value,
            onValueChange = { tollGoState.value = it },
        )
        MoneyInput(
            label = "返程路桥费",
            value = tollBackState.value,
            onValueChange = { tollBackState.value = it },
        )
    } else {
        MoneyInput(
            label = "路桥费",
            value = tollState.value,
            onValueChange = { tollState.value = it },
        )
    }
    MoneyInput(
        label = "停车费",
        value = parkingState.value,
        onValueChange = { parkingState.value = it },
    )
    MoneyInput(
        label = "困境费（脱困/绞盘）",
        value = winchState.value,
        onValueChange = { winchState.value = it },
    )
    MoneyInput(
        label = "等时费（超时等候）",
        value = waitState.value,
        onValueChange = { waitState.value = it },
    )
    MoneyInput(
        label = "加班费",
        value = overtimeState.value,
        onValueChange = { overtimeState.value = it },
    )

    HorizontalDivider(
        modifier = Modifier.padding(vertical = 8.dp),
        color = dividerColor,
    )

    // The received amount is entered by the user, not computed here from the fee fields above.
    MoneyInput(
        label = "实收金额",
        value = amountState.value,
        onValueChange = { amountState.value = it },
        emphasized = true,
    )

    Spacer(modifier = Modifier.height(8.dp))

    Text("结算方式", color = textPrimary, fontSize = 13.sp)
    Spacer(modifier = Modifier.height(6.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each pair is (code, label): the code is compared with and stored in settleTypeState, and
        // the label is displayed. If the state holds a code that is in none of the pairs, no chip
        // is highlighted.
        settleOptions.forEach { (code, label) ->
            val selected = settleTypeState.value == code
            Box(
                Modifier
                    .weight(1f)
                    .height(36.dp)
                    .background(
                        if (selected) brandOrangeSoft else Color.Transparent,
                        RoundedCornerShape(8.dp),
                    )
                    .border(1.dp, if (selected) brandOrange else dividerColor, RoundedCornerShape(8.dp))
                    .clickable(
                        enabled = !busy,
                        onClick = { settleTypeState.value = code },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (selected) brandOrange else textSecondary,
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
    Spacer(modifier = Modifier.height(4.dp))
    // 原始 settlement_type 不在 5 个标准代码内 → 告知用户原口径已按预选映射，可手动改
    val raw = order.settlementTypeRaw?.trim()
    // The hint checks this fixed set, not the settleOptions codes. For example, a raw value of "
    // bargain " trims to "bargain", so the standard hint is shown. A raw value outside the set
    // gets the mapped hint, which quotes it and names settlementTypeName, or falls back to the
    // cash label when that name is null.
    val knownCodes = setOf("cash", "credit", "monthly", "bargain", "free")
    // A null, empty or blank raw value also gets the standard hint.
    val mappedHint = if (!raw.isNullOrBlank() && raw !in knownCodes) {
        "调度原口径「$raw」，已按${order.settlementTypeName ?: "现金"}预选，可改"
    } else {
        "按订单上的方式预选；收的是现金就选现金，签单/月结按调度口径选"
    }
    Text(
        mappedHint,
        color = textTertiary,
        fontSize = 11.sp,
    )
}
