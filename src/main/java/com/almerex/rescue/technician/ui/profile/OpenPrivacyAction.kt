/*
 * Opens the privacy policy externally via openUrl, and falls back to the in-app viewer by setting
 * the shared LegalDoc state.
 */
package com.almerex.rescue.technician.ui.profile

import android.content.Context

import androidx.compose.runtime.MutableState

import com.almerex.rescue.technician.BuildConfig

/**
 * 打开隐私政策：优先用外部浏览器打开；
 * 若外部打不开，兜底在应用内显示。
 */
internal class OpenPrivacyAction(
    private val context: Context,
    private val legal: MutableState<LegalDoc?>,
) : () -> Unit {
    override fun invoke() {
        val opened = openUrl(context, BuildConfig.PRIVACY_URL)
        // Only a false result from openUrl sets PRIVACY, so a successful external open leaves the
        // viewer state unchanged.
        if (!opened) legal.value = LegalDoc.PRIVACY
    }
}
