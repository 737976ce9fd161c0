/*
 * Toggles automatic updates: persists the new value through UpdatePrefs, then mirrors it into the
 * Compose state the screen reads.
 */
package com.almerex.rescue.technician.ui.profile

import android.content.Context

import androidx.compose.runtime.MutableState

import com.almerex.rescue.technician.update.UpdatePrefs

/** 切换自动更新开关，并同步到界面状态 */
internal class SetAutoUpdateAction(
    private val context: Context,
    private val autoUpdate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        UpdatePrefs.setEnabled(context, enabled)
        // Set after the preference write, so the UI and the stored setting hold the same value
        // once invoke returns.
        autoUpdate.value = enabled
    }
}
