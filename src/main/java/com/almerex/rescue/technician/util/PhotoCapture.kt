package com.almerex.rescue.technician.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * 现场拍照的拍摄文件工具（FileProvider 机制）：新建可写拍摄文件 URI、
 * 判定 URI 是否属于本应用 captures 目录、清理拍摄文件。
 */
object PhotoCapture {

    /** 新建（确保父目录存在），并返回一个可写的拍摄文件 FileProvider content:// URI。 */
    fun createCaptureUri(context: Context): Uri {
        val dir = capturesDir(context)
        dir.mkdirs()
        // Only the URI is issued here; the file is not created until the camera writes to it.
        val file = File(dir, "cap_${System.currentTimeMillis()}.jpg")
        // This authority must match the declared provider and the check in captureFileOf.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /** 拍摄文件所在的 captures 缓存目录。 */
    fun capturesDir(context: Context): File = File(context.cacheDir, "captures")

    /**
     * 判定一个 URI 是否是本应用颁发、落在本应用 captures 缓存目录内的拍摄文件，
     * 是则返回该文件，否则返回 null。
     *
     * 比对依据：
     *  1. authority 是本应用的 `.fileprovider`；
     *  2. 取 URI 最后一段的文件名，在 captures 目录下查找；
     *  3. 文件确实存在。
     */
    fun captureFileOf(context: Context, uri: Uri?): File? {
        uri ?: return null
        if (uri.authority != "${context.packageName}.fileprovider") return null
        val segment = uri.lastPathSegment ?: return null
        // 只取文件名部分，拼到 captures 目录下。
        val fileName = segment.substringAfterLast('/')
        val file = File(capturesDir(context), fileName)
        // Directories and missing files give null, so deleteCapture does nothing for them.
        return file.takeIf { it.isFile }
    }

    /**
     * 删除一个拍摄文件 URI 对应的本地文件。
     * 只删本应用 captures 目录内的文件（与 [captureFileOf] 同边界）。
     */
    fun deleteCapture(context: Context, uri: Uri?) {
        // Deletion failures, including exceptions, are swallowed.
        runCatching { captureFileOf(context, uri)?.delete() }
    }
}
