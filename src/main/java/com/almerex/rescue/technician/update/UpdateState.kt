package com.almerex.rescue.technician.update

import java.io.File

/**
 * [UpdateController] 的界面状态。Idle / Checking / UpToDate 不弹窗，其余由 [UpdateDialog] 展示。
 */
sealed interface UpdateState {
    data object Idle : UpdateState

    /** 手动检查进行中。 */
    data object Checking : UpdateState

    /** 手动检查的结果：已是最新。 */
    data object UpToDate : UpdateState

    data class Available(val info: UpdateInfo) : UpdateState

    /** progress 为 0–100 的百分比。 */
    data class Downloading(val info: UpdateInfo, val progress: Int) : UpdateState

    /** 安装包已下载到 [file]，等待安装。 */
    data class Ready(val info: UpdateInfo, val file: File) : UpdateState

    /** 检查后的下载或安装失败；info 为 null 时不知道目标版本。 */
    data class Failed(val info: UpdateInfo?, val message: String) : UpdateState
}
