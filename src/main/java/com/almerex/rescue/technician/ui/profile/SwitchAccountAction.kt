/*
 * Confirms switching accounts: hides the switch dialog, then calls doLogout with the same
 * arguments as LogoutAction, so switching is carried out as a logout.
 */
package com.almerex.rescue.technician.ui.profile

import android.content.Context

import androidx.compose.runtime.MutableState

import com.almerex.rescue.technician.data.repo.TechnicianRepository

import kotlinx.coroutines.CoroutineScope

/** 确认登出去切换账号 */
internal class SwitchAccountAction(
    private val context: Context,
    private val repo: TechnicianRepository,
    private val scope: CoroutineScope,
    private val onLoggedOut: () -> Unit,
    private val showSwitchDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only the dialog state differs from LogoutAction; any change to doLogout affects both
     * actions.
     */
    override fun invoke() { showSwitchDialog.value = false; doLogout(context, repo, scope, onLoggedOut) }
}
