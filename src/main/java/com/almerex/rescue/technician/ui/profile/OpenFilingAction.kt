/*
 * Callback that opens the ICP filing lookup site through openUrl, ignoring whether the link
 * opened.
 */
package com.almerex.rescue.technician.ui.profile

import android.content.Context

/** 打开工信部 ICP 备案查询页 */
internal class OpenFilingAction(private val context: Context) : () -> Unit {
    override fun invoke() { openUrl(context, "https://beian.miit.gov.cn/") }
}
