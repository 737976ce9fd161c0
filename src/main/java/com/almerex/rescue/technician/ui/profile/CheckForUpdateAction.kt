/*
 * A no-argument callback that, when invoked, asks UpdateController to check for updates with the
 * flag true.
 */
package com.almerex.rescue.technician.ui.profile

import android.content.Context

import com.almerex.rescue.technician.update.UpdateController

/** 手动检查更新 */
internal class CheckForUpdateAction(private val context: Context) : () -> Unit {
    override fun invoke() { UpdateController.check(context, true) }
}
