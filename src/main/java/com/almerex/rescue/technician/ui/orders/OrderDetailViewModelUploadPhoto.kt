/*
 * Uploads one order photo: compresses the image on the IO dispatcher, attaches a valid current
 * location and the order address, then calls repo.uploadPhoto. Success deletes both the compressed
 * file and the capture, deletes any replaced photo only afterwards, and reloads; a retryable
 * failure hands the compressed file to the retry queue. Every path sets message.
 */
package com.almerex.rescue.technician.ui.orders

import android.content.Context
import android.net.Uri
import com.almerex.rescue.technician.data.api.friendlyMessage
import com.almerex.rescue.technician.data.photo.isRetryableUploadError
import com.almerex.rescue.technician.util.ImageCompressor
import com.almerex.rescue.technician.util.PhotoCapture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OrderDetailViewModel.uploadPhotoBody(
    context: Context,
    uri: Uri,
    no: String,
    photoKey: String?,
    photoName: String?,
    captureSource: String?,
    replacePhotoId: Int?,
) {
    // 压缩失败不能吞掉：提示错误后结束。
    // 压缩放在 IO 线程。
    val file = withContext(Dispatchers.IO) { runCatching { ImageCompressor.compress(context, uri) } }.getOrElse { e ->
        message = e.message ?: "照片处理失败"
        // Returning here skips the upload entirely, so no capture is deleted.
        return
    }
    // 附上当前定位（取不到也不阻塞上传——忽略无效点）。
    val point = currentPoint()
    // Without a photoKey, the photo type falls back to "other".
    repo.uploadPhoto(
        orderNo = no,
        file = file,
        photoType = photoKey ?: "other",
        photoTypeName = photoName ?: "技师上传",
        photoKey = photoKey,
        lat = point?.takeIf { it.isValid }?.lat,
        lng = point?.takeIf { it.isValid }?.lng,
        address = order?.locationAddress,
        captureSource = captureSource,
    ).onSuccess { res ->
        val niceName = photoName ?: photoKey
        // A null photoKey picks the free-form message; otherwise a non-null outboundEventId picks
        // the relay-queued message.
        message = when {
            photoKey == null -> "照片已上传（第 ${res.photoCount} 张）（随手拍，不回传调度）"
            res.outboundEventId != null -> "已上传：$niceName · 已进入调度回传队列"
            else -> "已上传：$niceName · 调度未开放照片回传，仅存本系统"
        }
        file.delete()
        // 上传成功后才清拍照原图。
        PhotoCapture.deleteCapture(context, uri)
        // 替换：新照片上传成功后再删旧版（先传后删，不丢）。若删失败不影响"照片已传"提示。
        if (replacePhotoId != null) {
            runCatching { repo.deletePhoto(no, replacePhotoId) }
        }
        load(showLoading = false)
    }.onFailure { e ->
        // 不可重试的错误：走原失败流，压缩图已无用。
        // 可重试的错误：入队待补传，断网不丢拍到的照。
        val queued = e.isRetryableUploadError() &&
            enqueueForRetry(context, file, no, photoKey, photoName, point, captureSource)
        // enqueueForRetry runs only for retryable errors; if it returns false, the file is
        // discarded as for any other failure.
        if (queued) {
            // 已入队：清拍照原图。
            PhotoCapture.deleteCapture(context, uri)
        } else {
            file.delete()
        }
        message = if (queued) {
            "当前没信号，照片已保存到手机（${pendingPhotoCount} 张待上传），有网络后会自动补传，不用重拍"
        } else {
            e.friendlyMessage()
        }
        // Only the queued case reloads, matching the success path; other failures leave the screen
        // as it is.
        if (queued) load(showLoading = false)
    }
}
