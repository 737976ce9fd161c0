package com.almerex.rescue.technician.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.almerex.rescue.technician.core.AppConfig
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.math.max

/**
 * 现场照片压缩：长边缩到 [AppConfig.PHOTO_MAX_EDGE]，按拍摄方向摆正，
 * 以 [AppConfig.PHOTO_JPEG_QUALITY] 存成 JPEG，放在 cacheDir/compressed。
 */
object ImageCompressor {
    private const val DIR_NAME = "compressed"

    /** 超过 1 天的压缩图视为残留。 */
    private const val MAX_AGE_MS = 24L * 60 * 60 * 1000

    /**
     * 压缩 [uri] 指向的图片并返回新文件。失败时抛出 [IOException]，message 可直接展示。
     * Decoding and writing block, so call this off the main thread.
     */
    @Throws(IOException::class)
    fun compress(context: Context, uri: Uri): File {
        // Pass 1 reads only the size, so a huge photo is never decoded at full resolution.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open(context, uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("照片格式无法识别")

        val maxEdge = AppConfig.PHOTO_MAX_EDGE
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxEdge) sample *= 2
        val decoded = open(context, uri).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw IOException("照片解码失败")

        // Camera apps often store the photo sideways with an EXIF orientation; the JPEG written
        // below carries no EXIF, so the rotation is applied to the pixels.
        val rotation = runCatching { open(context, uri).use { ExifInterface(it).rotationDegrees } }.getOrDefault(0)
        val scale = minOf(1f, maxEdge.toFloat() / max(decoded.width, decoded.height))
        val out = if (scale < 1f || rotation != 0) {
            val m = Matrix().apply { postScale(scale, scale); postRotate(rotation.toFloat()) }
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)
        } else decoded

        val dir = File(context.cacheDir, DIR_NAME).apply { mkdirs() }
        val file = File(dir, "img_${System.currentTimeMillis()}.jpg")
        val ok = runCatching {
            file.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, AppConfig.PHOTO_JPEG_QUALITY, it) }
        }.getOrDefault(false)
        if (out !== decoded) out.recycle()
        decoded.recycle()
        if (!ok || file.length() <= 0L) {
            file.delete()
            throw IOException("照片压缩失败，请检查存储空间")
        }
        return file
    }

    /** 删除 compressed 目录里超过 1 天的残留文件（上传成功的已由调用方删掉）。 */
    fun cleanupOld(context: Context) {
        val cutoff = System.currentTimeMillis() - MAX_AGE_MS
        runCatching {
            File(context.cacheDir, DIR_NAME).listFiles()
                ?.filter { it.isFile && it.lastModified() < cutoff }
                ?.forEach { it.delete() }
        }
    }

    private fun open(context: Context, uri: Uri): InputStream =
        runCatching { context.contentResolver.openInputStream(uri) }.getOrNull()
            ?: throw IOException("无法读取照片")
}
