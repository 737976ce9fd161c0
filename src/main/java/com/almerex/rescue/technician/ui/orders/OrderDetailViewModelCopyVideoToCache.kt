/*
 * Copies the video behind a content URI into a millisecond-timestamped .mp4 file in the app cache.
 */
package com.almerex.rescue.technician.ui.orders

import android.content.Context
import android.net.Uri
import java.io.File

/** 把 content:// 视频拷到 cache。返回 null 表示拷贝失败。*/
internal fun copyVideoToCache(context: Context, uri: Uri): File? = runCatching {
    val dst = File(context.cacheDir, "vid_up_${System.currentTimeMillis()}.mp4")
    context.contentResolver.openInputStream(uri)?.use { input -> dst.outputStream().use { input.copyTo(it) } }
    // A null input stream leaves no file, so this yields null.
    if (dst.exists() && dst.length() > 0) dst else null
}.getOrNull()
