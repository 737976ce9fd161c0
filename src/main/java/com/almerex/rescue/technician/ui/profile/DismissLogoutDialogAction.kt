/*
 * Callback that hides the logout confirmation dialog by setting its shared Boolean state to false,
 * nothing more.
 */
package com.almerex.rescue.technician.ui.profile

import androidx.compose.runtime.MutableState

/** 取消退出登录 */
internal class DismissLogoutDialogAction(private val showLogoutDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showLogoutDialog.value = false }
}
