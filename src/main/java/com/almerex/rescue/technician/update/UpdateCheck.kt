/*
 * An update check ends in exactly one state: up to date, an available UpdateInfo, or a failure
 * reason.
 */
package com.almerex.rescue.technician.update

/**
 * 检查更新的结果。只有明确的新版本才是 [Available]。
 */
sealed interface UpdateCheck {
    data object UpToDate : UpdateCheck

    data class Available(val info: UpdateInfo) : UpdateCheck

    /** 检查失败，附带原因。 */
    data class Failed(val reason: String) : UpdateCheck
}
