/*
 * Runs the app's update flow as one process-wide state machine whose Compose-observable state
 * drives the UI. A check fetches remote info through UpdateManager and may start a download. A
 * finished download either opens the installer right away or waits in Ready until install
 * permission is granted. All coroutines run in one main-dispatcher scope with a SupervisorJob, so
 * a failing launch does not cancel the others. onAppResumed starts the periodic foreground checks
 * and onAppPaused cancels them; openInstallPermission must come before the resume that continues
 * the install.
 */
package com.almerex.rescue.technician.update

import android.content.Context
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 更新状态机：在全局协程作用域里编排 检查 → 下载 → 安装。
 *
 * 设计要点：
 *  - 下载协程跑在应用级 [scope]，与调用方的生命周期解耦；
 *  - 检查与下载都带幂等保护（已在进行则忽略重复触发）；
 *  - 应用在前台期间定时静默重检，发现新版按设置自动下载。
 */
object UpdateController {

    var state by mutableStateOf<UpdateState>(UpdateState.Idle)
        private set

    /** 被用户关闭的可选更新版本号；同一版本不再自动弹窗（除非手动检查）。 */
    private var dismissedVersionCode = 0

    /** 两次前台静默检查之间的最小间隔：6 小时（SystemClock.elapsedRealtime 毫秒）。 */
    private const val RESUME_CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000

    /** 每次 App 回到前台 +1。 */
    var resumeTick by mutableStateOf(0)
        private set

    /** 当前应用的 Job，仅在前台期间存活，退到后台立即取消。 */
    private var foregroundJob: Job? = null

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var lastCheckAtMs = 0L
    @Volatile private var awaitingInstallPermission = false

    fun onAppPaused() {
        foregroundJob?.cancel()
        foregroundJob = null
    }

    fun onAppResumed(ctx: Context) {
        // 前台启动：
        // 1) 创建前台 Job，1h 间隔检查远端版本
        resumeTick++
        if (foregroundJob == null) {
            val app = ctx.applicationContext
            foregroundJob = scope.launch {
                while (true) {
                    delay(60 * 60 * 1000L)
                    checkOnResume(app)
                }
            }
        }
        // 2) APK 下载完成且处于等待安装权限状态：用户从安装权限页返回 → 自动安装
        val ready = state as? UpdateState.Ready ?: return
        // The flag is cleared only once permission is actually granted, so coming back from the
        // settings page without granting it keeps the app waiting for the next resume.
        if (awaitingInstallPermission && UpdateManager.canInstall(ctx.applicationContext)) {
            awaitingInstallPermission = false
            install(ctx, ready.file)
        }
    }

    /** 前台静默检查：距上次检查不足 6 小时则跳过。 */
    fun checkOnResume(ctx: Context) {
        val now = SystemClock.elapsedRealtime()
        // A zero timestamp means no check has run yet, so the first call always proceeds. For
        // example, a last check at 10,000,000 ms and now at 20,000,000 ms differ by 10,000,000,
        // which is under 21,600,000, so the call is skipped.
        if (lastCheckAtMs != 0L && now - lastCheckAtMs < RESUME_CHECK_INTERVAL_MS) return
        check(ctx.applicationContext, manual = false)
    }

    /** 检查更新。manual=true 时以 Toast 反馈结果，且不跳过已关闭的版本。 */
    fun check(ctx: Context, manual: Boolean) {
        // Returning here keeps a running download's progress state from being overwritten by
        // Checking or Available.
        if (state is UpdateState.Downloading) return
        val app = ctx.applicationContext
        // The timestamp is set before the fetch, so a failed check also restarts the 6-hour
        // interval.
        lastCheckAtMs = SystemClock.elapsedRealtime()
        if (manual) state = UpdateState.Checking

        scope.launch {
            when (val result = UpdateManager.fetch()) {
                is UpdateCheck.Available -> {
                    // 这一版已下载好、正等安装：保持原样，不重新下载
                    val ready = state as? UpdateState.Ready
                    // Keeps a Ready state for the same version so the file already downloaded is
                    // not replaced by a new download.
                    if (ready?.info?.versionCode == result.info.versionCode) return@launch
                    // 同一版本不重复弹窗/下载——除非是用户手动检查
                    val dismissed =
                        !manual && result.info.versionCode == dismissedVersionCode
                    state = if (dismissed) UpdateState.Idle
                    else UpdateState.Available(result.info)

                    // 自动下载开关：强制更新不受关闭影响；dismissed 时也跳过自动下载
                    val shouldAutoDownload =
                        result.info.isBlocking || UpdatePrefs.isEnabled(app)
                    // A dismissed version is never auto-downloaded, even if it is blocking.
                    // Otherwise a download starts when the update is blocking or the user
                    // preference allows it.
                    if (dismissed || !shouldAutoDownload) return@launch

                    startDownload(app, result.info)
                }
                UpdateCheck.UpToDate -> {
                    state = if (manual) UpdateState.UpToDate else UpdateState.Idle
                    if (manual) {
                        Toast.makeText(
                            app,
                            "已是最新版本 v0.9.15-debug",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                is UpdateCheck.Failed -> {
                    // 静默检查失败不动正在显示的弹窗（强制更新要留着）；手动检查结束「检查中」
                    if (manual) {
                        state = UpdateState.Idle
                        Toast.makeText(
                            app,
                            "检查更新失败：${result.reason}（请检查网络后重试）",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    /** 下载更新包。下载完成后若已有安装权限则直接拉起安装器，否则停在 Ready 等用户操作。 */
    fun startDownload(ctx: Context, info: UpdateInfo) {
        if (state is UpdateState.Downloading) return
        val app = ctx.applicationContext
        state = UpdateState.Downloading(info, 0)
        scope.launch {
            val result = UpdateManager.download(app, info) { pct ->
                scope.launch { state = UpdateState.Downloading(info, pct) }
            }
            val error = result.exceptionOrNull()
            state = if (error != null) {
                UpdateState.Failed(info, error.message ?: "下载失败")
            } else {
                // getOrThrow cannot throw here because the error was already checked to be null.
                UpdateState.Ready(info, result.getOrThrow())
            }
            val file = result.getOrNull()
            // Without install permission the state stays Ready, and the install continues through
            // openInstallPermission and the next onAppResumed.
            if (file != null && UpdateManager.canInstall(app)) {
                install(app, file)
            }
        }
    }

    fun install(ctx: Context, file: File) {
        UpdateManager.install(ctx.applicationContext, file)
            .onFailure {
                // The version info is taken from Ready when possible. From any other state the
                // Failed entry carries null info, which dismiss then treats as not blocking.
                state = UpdateState.Failed(
                    (state as? UpdateState.Ready)?.info,
                    "无法打开安装程序：${it.message}"
                )
            }
    }

    /** 关闭弹窗。强更状态不可关闭。 */
    fun dismiss() {
        val current = state
        val blocked = when (current) {
            is UpdateState.Available -> current.info.isBlocking
            is UpdateState.Downloading -> current.info.isBlocking
            is UpdateState.Failed -> current.info?.isBlocking == true
            else -> false
        }
        if (blocked) return
        // 自愿跳过可选更新：记住版本，后台不再自动弹窗（手动检查仍可重新提示）
        if (current is UpdateState.Available) dismissedVersionCode = current.info.versionCode
        state = UpdateState.Idle
    }

    /** 引导授予安装权限后回来继续。权限页返回由 onAppResumed 检测。 */
    fun openInstallPermission(ctx: Context) {
        // The flag is set before the settings page opens so that onAppResumed can tell the return
        // from that page.
        awaitingInstallPermission = true
        UpdateManager.openInstallPermission(ctx.applicationContext)
    }
}
