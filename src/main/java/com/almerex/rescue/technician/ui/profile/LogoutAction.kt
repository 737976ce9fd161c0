/*
 * Confirms logout: when invoked it first hides the logout dialog through the shared state, then
 * passes context, repository, scope and the completion callback to doLogout.
 */
package com.almerex.rescue.technician.ui.profile

import android.content.Context

import androidx.compose.runtime.MutableState

import com.almerex.rescue.technician.data.repo.TechnicianRepository

import kotlinx.coroutines.CoroutineScope

/** 确认退出登录 */
internal class LogoutAction(
    private val context: Context,
    private val repo: TechnicianRepository,
    private val scope: CoroutineScope,
    private val onLoggedOut: () -> Unit,
    private val showLogoutDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The dialog is closed before doLogout is called, so it is hidden whatever doLogout then does.
     */
    override fun invoke() { showLogoutDialog.value = false; doLogout(context, repo, scope, onLoggedOut) }
}
