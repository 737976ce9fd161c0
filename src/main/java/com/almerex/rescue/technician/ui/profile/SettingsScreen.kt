package com.almerex.rescue.technician.ui.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.almerex.rescue.technician.BuildConfig
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.ui.theme.BrandOrange
import com.almerex.rescue.technician.ui.theme.BrandOrangeDark
import com.almerex.rescue.technician.ui.theme.brandOrange
import com.almerex.rescue.technician.ui.theme.dangerRed
import com.almerex.rescue.technician.ui.theme.dividerColor
import com.almerex.rescue.technician.ui.theme.textPrimary
import com.almerex.rescue.technician.ui.theme.textTertiary
import com.almerex.rescue.technician.update.UpdateController
import com.almerex.rescue.technician.update.UpdatePrefs
import com.almerex.rescue.technician.update.UpdateState
import com.almerex.rescue.technician.update.currentVersionLabel
import kotlinx.coroutines.Dispatchers

/**
 * 「我的」：技师信息（点开个人资料）、消息、自动更新与检查更新、系统设置与下载页、
 * 服务须知与隐私政策、ICP 备案、版本号；切换账号与退出登录都先弹确认框。
 * 退出完成后由 [onLoggedOut] 回到登录页。
 */
@Composable
fun SettingsScreen(onOpenProfile: () -> Unit, onOpenMessages: () -> Unit, onLoggedOut: () -> Unit) {
    val ctx = LocalContext.current
    val repo = ServiceLocator.repository
    // 退出完成后要导航回登录页，必须在主线程；这里明确指定，不依赖组合所给的调度器。
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val tech = repo.session.technician
    val autoUpdate = remember { mutableStateOf(UpdatePrefs.isEnabled(ctx)) }
    val legal = remember { mutableStateOf<LegalDoc?>(null) }
    val showSwitchDialog = remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            Modifier.fillMaxWidth()
                .background(Brush.horizontalGradient(listOf(BrandOrange, BrandOrangeDark)), RoundedCornerShape(14.dp))
                .clickable(onClick = onOpenProfile)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(tech?.name?.ifBlank { null } ?: "技师", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                val sub = listOfNotNull(
                    tech?.username?.ifBlank { null }?.let { "账号 $it" },
                    tech?.phone?.ifBlank { null },
                ).joinToString(" · ")
                if (sub.isNotEmpty()) Text(sub, color = Color.White.copy(alpha = 0.86f), fontSize = 12.sp)
            }
            Text("个人资料 ›", color = Color.White, fontSize = 13.sp)
        }

        Group {
            Item("消息", onClick = onOpenMessages)
        }
        Group {
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("自动更新", color = textPrimary, fontSize = 15.sp)
                    Text("发现新版本时自动下载安装包", color = textTertiary, fontSize = 12.sp)
                }
                Switch(
                    checked = autoUpdate.value,
                    onCheckedChange = SetAutoUpdateAction(ctx, autoUpdate),
                    colors = SwitchDefaults.colors(checkedTrackColor = brandOrange),
                )
            }
            Line()
            Item(
                "检查更新",
                value = if (UpdateController.state is UpdateState.Checking) "检查中…" else null,
                onClick = CheckForUpdateAction(ctx),
            )
            Line()
            Item("应用权限与通知", onClick = OpenAppSettingsAction(ctx))
            Line()
            Item("下载页", onClick = OpenDownloadPageAction(ctx))
        }
        Group {
            Item(LegalDoc.SERVICE.title, onClick = SetLegalServiceAction(legal))
            Line()
            Item(LegalDoc.PRIVACY.title, onClick = OpenPrivacyAction(ctx, legal))
            Line()
            Item("ICP 备案", value = BuildConfig.BEIAN_NO, onClick = OpenFilingAction(ctx))
            Line()
            Item("当前版本", value = currentVersionLabel())
        }
        Group {
            Item("切换账号", onClick = ShowSwitchDialogAction(showSwitchDialog))
        }
        OutlinedButton(
            onClick = { showLogoutDialog.value = true },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
        ) { Text("退出登录", color = dangerRed) }
    }

    legal.value?.let { doc ->
        AlertDialog(
            onDismissRequest = DismissLegalDocAction(legal),
            title = { Text(doc.title) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(legalText(ctx, doc), color = textPrimary, fontSize = 13.sp)
                }
            },
            confirmButton = { TextButton(DismissLegalDocAction(legal)) { Text("关闭", color = brandOrange) } },
        )
    }
    if (showSwitchDialog.value) {
        AlertDialog(
            onDismissRequest = DismissSwitchDialogAction(showSwitchDialog),
            title = { Text("切换账号") },
            text = { Text("将退出当前账号并回到登录页，确定切换？") },
            confirmButton = {
                TextButton(SwitchAccountAction(ctx, repo, scope, onLoggedOut, showSwitchDialog)) {
                    Text("确定切换", color = brandOrange)
                }
            },
            dismissButton = { TextButton(DismissSwitchDialogAction(showSwitchDialog)) { Text("取消") } },
        )
    }
    if (showLogoutDialog.value) {
        AlertDialog(
            onDismissRequest = DismissLogoutDialogAction(showLogoutDialog),
            title = { Text("退出登录") },
            text = { Text("退出后将停止上报位置、不再接收派单，确定退出？") },
            confirmButton = {
                TextButton(LogoutAction(ctx, repo, scope, onLoggedOut, showLogoutDialog)) {
                    Text("确定退出", color = dangerRed)
                }
            },
            dismissButton = { TextButton(DismissLogoutDialogAction(showLogoutDialog)) { Text("取消") } },
        )
    }
}

/** 一组设置项：白底 14 dp 圆角卡片。 */
@Composable
private fun Group(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp))) {
        content()
    }
}

/** 一行设置项：标题、右侧取值；可点时带「›」。 */
@Composable
private fun Item(title: String, value: String? = null, onClick: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        value?.let { Text(it, color = textTertiary, fontSize = 13.sp) }
        if (onClick != null) Text(" ›", color = textTertiary, fontSize = 15.sp)
    }
}

@Composable
private fun Line() = HorizontalDivider(Modifier.padding(start = 14.dp), color = dividerColor)

/**
 * 法律文本随应用打包在 res/raw（legal_service.txt / legal_privacy.txt）。R 里没有它们的 id，
 * 所以按名字查；读不到时显示空白。
 */
private fun legalText(context: Context, doc: LegalDoc): String {
    val name = if (doc == LegalDoc.SERVICE) "legal_service" else "legal_privacy"
    val id = context.resources.getIdentifier(name, "raw", context.packageName)
    return runCatching { context.resources.openRawResource(id).bufferedReader().use { it.readText() } }.getOrDefault("")
}
