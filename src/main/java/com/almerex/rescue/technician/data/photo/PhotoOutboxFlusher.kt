/*
 * Uploads the locally queued site photos, audio clips and signatures in PhotoOutbox to the
 * backend, one item at a time in list order, while a logged-in session exists. Each pass prunes
 * the queue, skips items still inside their backoff window, and routes each item by kind to the
 * matching repository upload. The running flag keeps a second call from starting a pass, and the
 * pending and flushTick flows let observers follow queue depth and the last successful upload.
 */
package com.almerex.rescue.technician.data.photo

import android.content.Context
import android.util.Log
import com.almerex.rescue.technician.data.repo.TechnicianRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 离线待传队列的冲刷器 —— 把 [PhotoOutbox] 里的现场照 / 录音 / 签名补传给后台。
 *
 * ▍处理顺序
 * 对每条记录：upload 成功 → remove()；
 * 可重试的失败 → bumpAttempt 记回退，并结束本轮；
 * 不可重试的失败 → quarantine 隔离，然后继续下一条。
 */
object PhotoOutboxFlusher {

    private const val TAG = "PhotoOutboxFlush"

    /** 冲刷互斥：同时只允许一个 flush 协程在跑，避免重复上传。 */
    @Volatile private var running: Boolean = false

    // ── 队列深度 & 冲刷进度的响应式状态 ─────────────────────────
    private val _pending = MutableStateFlow(0)

    /** 当前待补传条数。 */
    val pending: StateFlow<Int> = _pending.asStateFlow()

    private val _flushTick = MutableStateFlow(0L)

    /** 上一次「真正上传成功并删除了至少 1 条」的时间戳；没成功过时为 0。 */
    val flushTick: StateFlow<Long> = _flushTick.asStateFlow()

    /**
     * 仅刷新「待补传条数」（读本地队列计数，不联网、不上传）。
     */
    fun refreshPending(context: Context) {
        // If counting throws, the previous value is kept rather than being reset to zero.
        _pending.value = runCatching { PhotoOutbox.count(context) }.getOrDefault(_pending.value)
    }

    /**
     * 立即尝试冲刷一次。在协程中顺序逐条上传。
     *
     * @param force 为 true 时跳过按失败次数计算的退避等待。
     * @return [FlushResult] 本轮结果摘要。
     */
    suspend fun flush(
        context: Context,
        repo: TechnicianRepository,
        force: Boolean = false,
    ): FlushResult {
        // A call made while another pass is running returns zero counts without touching the
        // queue.
        if (running) return FlushResult(0, 0)
        if (!repo.session.isLoggedIn()) return FlushResult(0, 0)
        running = true
        var ok = 0
        var fail = 0
        try {
            PhotoOutbox.prune(context)
            val items = PhotoOutbox.list(context)
            if (items.isEmpty()) {
                _pending.value = 0
                return FlushResult(0, 0)
            }
            _pending.value = items.size
            // Captured once, so every item's backoff is measured against the start of the pass.
            val now = System.currentTimeMillis()
            for (item in items) {
                if (!repo.session.isLoggedIn()) break // 登出 / 切换账号
                if (item.orderNo.isBlank()) continue

                if (!force) {
                    // With attempts=2 and the last try 40 s ago, needWait is 60 s and 40 s < 60 s,
                    // so the item is skipped this pass.
                    val sinceLast = now - (item.lastAttemptAt ?: item.queuedAt)
                    val needWait = backoffMs(item.attempts)
                    if (needWait > 0 && sinceLast < needWait) continue
                }

                // Any kind other than sign or audio, including KIND_PHOTO, goes to uploadPhoto.
                val result = when (item.kind) {
                    // The sign type is photoKey, or "driver_sign" when photoKey is null or blank.
                    KIND_SIGN -> repo.uploadSign(
                        orderNo = item.orderNo,
                        file = item.file,
                        signType = item.photoKey?.takeIf { it.isNotBlank() } ?: "driver_sign",
                        lat = item.lat,
                        lng = item.lng,
                    )
                    KIND_AUDIO -> repo.uploadAudio(
                        orderNo = item.orderNo,
                        file = item.file,
                        durationSec = item.durationSec,
                        lat = item.lat,
                        lng = item.lng,
                        address = item.address,
                    )
                    else -> repo.uploadPhoto(
                        orderNo = item.orderNo,
                        file = item.file,
                        photoType = item.photoType,
                        photoTypeName = item.photoTypeName,
                        photoKey = item.photoKey,
                        lat = item.lat,
                        lng = item.lng,
                        address = item.address,
                        captureSource = item.captureSource,
                    )
                }
                val err = result.exceptionOrNull()
                if (err == null) {
                    PhotoOutbox.remove(context, item)
                    ok++
                    Log.i(TAG, "补传成功：${item.id}（${item.orderNo}）")
                } else {
                    fail++
                    if (err.isRetryableUploadError()) {
                        // The break means items after this one are not attempted until a later
                        // flush.
                        PhotoOutbox.bumpAttempt(context, item, err.message)
                        // 可重试的错误：结束本轮，剩余记录留待下次冲刷
                        break
                    } else {
                        // 不可重试的错误：隔离该条，继续下一条
                        PhotoOutbox.quarantine(context, item, err.message)
                    }
                }
            }
            // The count is reread from the store rather than derived from ok and fail.
            _pending.value = PhotoOutbox.count(context)
            if (ok > 0) _flushTick.value = System.currentTimeMillis()
            return FlushResult(ok, fail)
        } catch (e: Exception) {
            // The exception is swallowed; the partial ok and fail counts are returned below and
            // pending is not refreshed.
            Log.w(TAG, "冲刷异常：${e.message}")
        } finally {
            // This also runs on the early return for an empty queue, so the flag is always
            // cleared.
            running = false
        }
        return FlushResult(ok, fail)
    }

    /** 指数退避：attempts=0 → 0ms；1 → 30s；2 → 60s；3 → 2min；4 → 4min；5 及以上 → 8min。 */
    private fun backoffMs(attempts: Int): Long {
        if (attempts <= 0) return 0L
        val base = 30_000L
        val cap = 8L * 60_000L
        // attempts=3 gives a shift of 2 and 30000 shl 2 = 120000 ms; attempts of 5 or more give a
        // shift of 4, which is 480000 ms and equals the cap.
        val shift = (attempts.coerceAtMost(5)) - 1
        return (base shl shift).coerceAtMost(cap)
    }
}
