/*
 * Callback that hides the switch-account dialog by setting its shared Boolean state to false; no
 * logout happens.
 */
package com.almerex.rescue.technician.ui.profile

import androidx.compose.runtime.MutableState

/** 取消切换账号 */
internal class DismissSwitchDialogAction(private val showSwitchDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showSwitchDialog.value = false }
}
