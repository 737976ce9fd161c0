package com.almerex.rescue.technician.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.data.model.MyStats
import com.almerex.rescue.technician.data.model.Technician
import com.almerex.rescue.technician.data.model.WorkEvent
import com.almerex.rescue.technician.ui.theme.brandOrange
import com.almerex.rescue.technician.ui.theme.dangerRed
import com.almerex.rescue.technician.ui.theme.dividerColor
import com.almerex.rescue.technician.ui.theme.textPrimary
import com.almerex.rescue.technician.ui.theme.textSecondary
import com.almerex.rescue.technician.ui.theme.textTertiary
import com.almerex.rescue.technician.util.Labels
import com.almerex.rescue.technician.util.TimeFmt

/** 统计周期：接口参数 → 页面上的名字。 */
private val PERIODS = listOf("day" to "今日", "week" to "近 7 天", "month" to "近 30 天")

/**
 * 个人资料：技师信息（进入时从服务端刷新）、所选周期（今日 / 近 7 天 / 近 30 天）的作业统计、最近的作业记录。
 */
@Composable
fun ProfileScreen(onBack: () -> Unit) {
    val repo = ServiceLocator.repository
    var tech by remember { mutableStateOf(repo.session.technician) }
    var period by rememberSaveable { mutableStateOf("day") }
    var stats by remember { mutableStateOf<MyStats?>(null) }
    var events by remember { mutableStateOf<List<WorkEvent>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        repo.refreshProfile().onSuccess { tech = it }.onFailure { error = it.message }
        repo.myWorkEvents(20).onSuccess { events = it.items }.onFailure { error = it.message }
    }
    // 换周期时先清掉旧数字，免得把上一周期的数当成这一周期的。
    LaunchedEffect(period) {
        stats = null
        repo.myStats(period).onSuccess { stats = it }.onFailure { error = it.message }
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = MaterialTheme.colorScheme.onSurface)
            }
            Text("个人资料", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        HorizontalDivider(color = dividerColor)
        error?.let {
            Text(
                it, color = dangerRed, fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth().background(dangerRed.copy(alpha = 0.08f))
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { TechCard(tech) }
            item { StatsCard(period, stats) { period = it } }
            item { Text("最近作业记录", color = textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
            if (events.isEmpty()) item { Text("暂无作业记录", color = textTertiary, fontSize = 13.sp) }
            items(events) { EventCard(it) }
        }
    }
}

@Composable
private fun TechCard(tech: Technician?) {
    Card14 {
        Text(tech?.name?.ifBlank { null } ?: "技师", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        val status = when (tech?.status) { "online" -> "在线"; "busy" -> "作业中"; else -> "离线" }
        listOf(
            "账号" to tech?.username?.ifBlank { null },
            "电话" to tech?.phone?.ifBlank { null },
            "等级" to tech?.level?.ifBlank { null },
            "评分" to tech?.rating?.toString(),
            "状态" to status,
            "累计接单" to tech?.let { "${it.totalOrders} 单（完成 ${it.completedOrders} 单）" },
        ).forEach { (k, v) -> if (v != null) Field(k, v) }
    }
}

@Composable
private fun StatsCard(period: String, stats: MyStats?, onPick: (String) -> Unit) {
    Card14 {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PERIODS.forEach { (code, label) ->
                Surface(
                    onClick = { onPick(code) },
                    shape = RoundedCornerShape(8.dp),
                    color = if (period == code) brandOrange else MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Text(
                        label, fontSize = 13.sp,
                        color = if (period == code) Color.White else MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        if (stats == null) {
            Text("加载中…", color = textTertiary, fontSize = 13.sp)
        } else {
            StatsFields(stats)
        }
    }
}

@Composable
private fun StatsFields(stats: MyStats) {
    Column {
        Field("总单量", "${stats.ordersTotal} 单（平台 ${stats.platformOrders} · 手工 ${stats.manualOrders}）")
        Field("完成 / 取消", "${stats.completed} / ${stats.cancelled}")
        Field("平均接单用时", minutes(stats.acceptMinutesAvg))
        Field("平均联系用时", minutes(stats.contactMinutesAvg))
        Field("平均到达用时", minutes(stats.arriveMinutesAvg))
        Field("平均完工用时", minutes(stats.finishMinutesAvg))
        Field("1 分钟内联系", rate(stats.contactWithin1MinRate, stats.contactWithin1Min, stats.contactSample))
        Field("准时到达", rate(stats.onTimeRate, stats.onTime, stats.etaSample))
        Field("预计到达偏差", minutes(stats.etaDeviationAvg))
    }
}

@Composable
private fun EventCard(e: WorkEvent) {
    Card14 {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                e.eventLabel?.ifBlank { null } ?: Labels.eventOf(e.event),
                color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
            )
            Text(TimeFmt.mdHm(e.createdAt), color = textTertiary, fontSize = 12.sp)
        }
        e.orderNo?.let { Text("订单 $it", color = textSecondary, fontSize = 12.sp) }
        listOfNotNull(e.address, e.remark).filter { it.isNotBlank() }.forEach { Text(it, color = textTertiary, fontSize = 12.sp) }
    }
}

@Composable
private fun Card14(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp))
            .padding(14.dp),
    ) { content() }
}

@Composable
private fun Field(label: String, value: String) {
    Row(Modifier.padding(vertical = 2.dp)) {
        Text(label, color = textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = textPrimary, fontSize = 13.sp)
    }
}

/** 分钟数保留一位小数；没有样本时为「-」。 */
private fun minutes(v: Double?): String = v?.let { "%.1f 分钟".format(it) } ?: "-"

/** 比率（0–1）显示为百分比并附上样本数，如「67%（2/3）」。 */
private fun rate(r: Double?, hit: Int, sample: Int): String =
    r?.let { "%.0f%%（%d/%d）".format(it * 100, hit, sample) } ?: "-"
