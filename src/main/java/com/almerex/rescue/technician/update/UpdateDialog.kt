/*
 * Shows the in-app update dialog from UpdateController.state. Each render reads that state once
 * and draws nothing for Idle, Checking or UpToDate. For every other state, the title, body and
 * buttons are chosen from the same state branch. The state's info decides whether the update is
 * blocking; a blocking update removes the "later" button and makes outside taps and back do
 * nothing. Button taps go back to UpdateController (startDownload, dismiss,
 * openInstallPermission), or install the file returned by cachedApk through UpdateManager.
 */
package com.almerex.rescue.technician.update

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.Locale

/**
 * 应用内升级弹窗。
 *
 * - Available：展示版本号 / 更新日志 / 安装包大小
 * - Downloading：下载进度条
 * - Ready：引导安装，或先前往设置开启安装权限
 * - Failed：错误信息 + 重试按钮
 *
 * Idle / Checking / UpToDate 不显示弹窗。
 * 强制更新（blocking）时不提供"稍后再说"，点空白处也不会关闭。
 */
@Composable
fun UpdateDialog() {
    val ctx = LocalContext.current
    val state = UpdateController.state

    // Idle / Checking / UpToDate 不显示弹窗。
    if (state is UpdateState.Idle || state is UpdateState.Checking || state is UpdateState.UpToDate) return

    // The else branch only covers states already returned above. Failed carries a nullable info,
    // so info can be null only when a download or check has failed.
    val info = when (state) {
        is UpdateState.Available -> state.info
        is UpdateState.Downloading -> state.info
        is UpdateState.Ready -> state.info
        is UpdateState.Failed -> state.info
        else -> null
    }
    // Comparing with true turns a null info into non-blocking, so a Failed state without version
    // info can still be dismissed.
    val blocking = info?.isBlocking == true

    // 强制更新时点空白 / 返回不关闭弹窗
    val dismissSafe = remember(blocking) {
        {
            // The blocking flag is captured when the lambda is created. Keying remember on it
            // rebuilds the lambda when the flag changes, so onDismissRequest never acts on an old
            // value.
            if (!blocking) {
                UpdateController.dismiss()
            }
        }
    }

    // Downloading has no confirm button, so during a download the user can only wait, or dismiss
    // when the update is not blocking.
    AlertDialog(
        onDismissRequest = dismissSafe,
        title = {
            Text(
                when (val s = state) {
                    is UpdateState.Available -> "发现新版本 v${s.info.versionName}"
                    is UpdateState.Downloading -> "发现新版本 v${s.info.versionName}"
                    is UpdateState.Ready -> "发现新版本 v${s.info.versionName}"
                    is UpdateState.Failed -> s.info?.let { "发现新版本 v${it.versionName}" } ?: "升级"
                    else -> "升级"
                },
                fontWeight = FontWeight.SemiBold
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                when (val s = state) {
                    is UpdateState.Available -> {
                        // The "no longer supported" warning appears only in the Available state,
                        // before anything has been downloaded.
                        if (blocking) {
                            Text(
                                "当前版本已停止支持，需要升级后才能继续使用。",
                                color = MaterialTheme.colorScheme.error,
                                fontSize = 13.sp
                            )
                            Spacer(Modifier.height(6.dp))
                        }
                        // Null or blank notes are skipped together with their spacer, so no empty
                        // gap is left.
                        val notes = s.info.notes?.takeIf { it.isNotBlank() }
                        if (notes != null) {
                            Text(notes, fontSize = 13.sp)
                            Spacer(Modifier.height(8.dp))
                        }
                        // formatSize gives the size text here; for example, 5,242,880 bytes shows
                        // as "5.0 MB", and a size of 0 or less shows the unknown-size text.
                        Text(
                            "安装包 ${formatSize(s.info.size)} · 覆盖安装，不影响已登录状态与本地数据",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    }
                    is UpdateState.Downloading -> {
                        // progress is shown as a percent and divided by 100 for the indicator's 0
                        // to 1 range; for example, 45 becomes 0.45.
                        Text("正在下载… ${s.progress}%", fontSize = 13.sp)
                        Spacer(Modifier.height(10.dp))
                        LinearProgressIndicator(
                            progress = { s.progress / 100f },
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "请保持网络畅通，不要退出 App",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    }
                    is UpdateState.Ready -> {
                        // 读取 resumeTick，回到前台后重新判断安装权限
                        UpdateController.resumeTick
                        // 安装权限可能仍未开启 → 提示用户去设置打开
                        val canInstall = UpdateManager.canInstall(ctx)
                        // canInstall is checked again when this text is composed, and the button
                        // label below makes its own separate call.
                        Text(
                            if (canInstall) "下载完成，点击「立即安装」完成升级。"
                            else "下载完成。系统需要你允许本应用安装应用，请先在设置里打开开关。",
                            fontSize = 13.sp
                        )
                    }
                    is UpdateState.Failed -> {
                        // The failure message is shown exactly as the Failed state holds it.
                        Text(
                            s.message,
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 13.sp
                        )
                    }
                    else -> Unit
                }
            }
        },
        confirmButton = {
            when (val s = state) {
                is UpdateState.Available -> TextButton(
                    onClick = { UpdateController.startDownload(ctx = ctx, info = s.info) }
                ) { Text("立即下载并安装") }

                is UpdateState.Ready -> {
                    // 读取 resumeTick，回到前台后重新判断安装权限
                    UpdateController.resumeTick
                    // 未开启未知来源安装权限时引导跳转设置，已开启则直接拉起安装页
                    TextButton(
                        onClick = {
                            if (UpdateManager.canInstall(ctx)) {
                                // If cachedApk returns null because the file is missing, the tap
                                // does nothing and the state stays Ready.
                                cachedApk(ctx)?.let { apk ->
                                    UpdateManager.installApk(ctx, apk, s.info)
                                }
                            } else {
                                // Settings open only while permission is off; once it is on, the
                                // same button installs instead. Going through the controller lets
                                // onAppResumed install by itself when the user comes back.
                                UpdateController.openInstallPermission(ctx)
                            }
                        }
                    ) {
                        // The label uses a fresh canInstall call, so the same button reads
                        // "install" or "go to settings" depending on the permission at composition
                        // time.
                        Text(if (UpdateManager.canInstall(ctx)) "立即安装" else "前往开启权限")
                    }
                }

                is UpdateState.Failed -> TextButton(
                    onClick = {
                        // 重试：有版本信息时重新下载
                        s.info?.let { UpdateController.startDownload(ctx, it) }
                    }
                ) { Text("重试") }

                else -> Unit
            }
        },
        dismissButton = {
            // 仅非强制更新时提供"稍后再说"
            if (!blocking) {
                // This button calls dismiss directly, because it is only composed when the update
                // is not blocking.
                TextButton(onClick = { UpdateController.dismiss() }) { Text("稍后再说") }
            }
        }
    )
}

/**
 * Converts bytes to KB by dividing by 1024. Sizes under 1024 KB show as whole KB; larger sizes
 * show as MB with one decimal. For example, 1,536 bytes is 1.5 KB and shows as "2 KB".
 */
private fun formatSize(bytes: Long): String {
    if (bytes <= 0) return "未知大小"
    val kb = bytes / 1024.0
    // Locale.CHINA fixes the number format, so the decimal separator is always a dot whatever the
    // device locale.
    return if (kb < 1024) "%.0f KB".format(Locale.CHINA, kb)
    else "%.1f MB".format(Locale.CHINA, kb / 1024.0)
}

/** 当前 APK 版本号展示名。*/
fun currentVersionLabel(): String {
    // Returns a fixed literal; no package or build information is read here.
    return "v0.9.15-debug"
}

/** 下载 APK 的本地缓存 File —— 供安装入口使用。 */
fun cachedApk(ctx: Context): File? {
    // The path is cacheDir/updates/update.apk. Only existence is checked, so any file at that path
    // is returned, and null is returned when it is absent.
    val f = File(ctx.cacheDir, "updates/update.apk")
    return if (f.exists()) f else null
}
