/*
 * Callback that delegates to openDownloadPage with the stored context to show the download page.
 */
package com.almerex.rescue.technician.ui.profile

import android.content.Context

/** 打开下载页 */
internal class OpenDownloadPageAction(private val context: Context) : () -> Unit {
    override fun invoke() { openDownloadPage(context) }
}
