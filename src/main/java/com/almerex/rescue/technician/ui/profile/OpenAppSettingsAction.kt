/*
 * Callback that opens the system settings page for this app by delegating to openAppSettings.
 */
package com.almerex.rescue.technician.ui.profile

import android.content.Context

/** 打开系统应用设置 */
internal class OpenAppSettingsAction(private val context: Context) : () -> Unit {
    override fun invoke() { openAppSettings(context) }
}
