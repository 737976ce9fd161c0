/*
 * Callback that sets the switch-account dialog state to true so the confirmation dialog appears.
 */
package com.almerex.rescue.technician.ui.profile

import androidx.compose.runtime.MutableState

/** 请求切换账号：弹出确认框 */
internal class ShowSwitchDialogAction(private val showSwitchDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showSwitchDialog.value = true }
}
