/*
 * Keeps captured photos, signatures and audio clips on disk until upload, as one media file plus
 * one JSON metadata file per entry, both named by a generated id. enqueue moves the source file
 * in, writes its metadata, then prunes. list rebuilds entries from the metadata files, and prune,
 * count and queuedKeys all work from that list. Items returned by list are the handles that
 * remove, bumpAttempt and quarantine act on. Queue state lives only in the directory, so every
 * call rereads it.
 */
package com.almerex.rescue.technician.data.photo

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.util.UUID

/**
 * 待上传照片队列。
 *
 * 入队后文件存放在 app 私有 filesDir 下；上传成功由调用方 [remove]，失败保留并 [bumpAttempt]
 * 记录重试次数，服务端拒绝时 [quarantine] 隔离。
 *
 * 目录：filesDir/photo_outbox/{id}.jpg（签名 .png、语音 .m4a）+ {id}.json（meta）。
 */
object PhotoOutbox {

    private const val DIR_NAME = "photo_outbox"
    private const val TAG = "PhotoOutbox"

    /** 最多保留 80 张：超出丢最旧。 */
    const val MAX_ITEMS = 80

    /** 最长待上传 7 天：超过丢弃 */
    const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000

    private val gson = Gson()
    private fun dir(context: Context) = File(context.filesDir, DIR_NAME)

    private fun mediaFile(context: Context, id: String): File {
        val d = dir(context)
        // Probes png, then m4a, and falls back to the jpg path even if no file exists there, so
        // callers must still check isFile.
        return File(d, "$id.png").takeIf { it.isFile } ?: File(d, "$id.m4a").takeIf { it.isFile } ?: File(d, "$id.jpg")
    }
    private fun metaFile(context: Context, id: String) = File(dir(context), "$id.json")

    /**
     * 入队一张已落盘的现场照片。会「接管」[source] 文件（重命名进队列目录；
     * 跨目录失败则 copy+delete）。成功 true（文件已入队，调用方勿再删 source）；失败 false（调用方自行删 source）。
     */
    fun enqueue(
        context: Context,
        source: File,
        orderNo: String,
        photoType: String,
        photoTypeName: String,
        photoKey: String?,
        lat: Double?,
        lng: Double?,
        address: String?,
        captureSource: String?,
        kind: String = "photo",
        durationSec: Int? = null
    ): Boolean = runCatching {
        val d = dir(context)
        d.mkdirs()
        // The `return false` exits enqueue directly, because runCatching is inline.
        if (!d.isDirectory) return false
        // The 8 random characters keep two enqueues in the same millisecond apart. Ordering uses
        // queuedAt, not this id.
        val id = "${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}"
        val ext = when (kind) { "sign" -> "png"; "audio" -> "m4a"; else -> "jpg" }
        val dest = File(d, "$id.$ext")
        // renameTo can fail across file systems, so the file is copied and the source then
        // deleted.
        if (!source.renameTo(dest)) {
            source.copyTo(dest, overwrite = true)
            source.delete()
        }
        if (!dest.isFile || dest.length() <= 0L) { dest.delete(); return@runCatching false }
        val meta = Meta(
            kind, orderNo, photoType, photoTypeName, photoKey,
            lat, lng, address, captureSource,
            System.currentTimeMillis(), 0, null, null, durationSec
        )
        // list is driven by .json files, so the entry becomes visible only once this write
        // finishes.
        metaFile(context, id).writeText(gson.toJson(meta))
        // The new entry has the newest queuedAt, so the size trim removes older entries first. For
        // example, with 81 entries the single oldest is dropped.
        prune(context)
        true
    }.onFailure { Log.w(TAG, "入队失败：${it.message}") }.getOrDefault(false)

    /** 当前待上传清单，按入队时间升序（先进先上传）。 */
    fun list(context: Context): List<OutboxPhoto> {
        val d = dir(context)
        if (!d.isDirectory) return emptyList()
        return runCatching {
            // Inside parse, a .json file whose media is missing or empty is deleted. A file that
            // fails to parse is skipped but kept.
            d.listFiles { f -> f.isFile && f.name.endsWith(".json") }
                ?.mapNotNull { parse(context, it) }
                ?.sortedBy { it.queuedAt }
                .orEmpty()
        }.onFailure { Log.w(TAG, "读取队列失败：${it.message}") }.getOrDefault(emptyList())
    }

    /**
     * Reads and parses every metadata file on each call.
     */
    fun count(context: Context): Int = list(context).size

    /** 服务端已确认保存 → 删除文件 + meta（成功才删，失败保留重试） */
    fun remove(context: Context, item: OutboxPhoto) {
        // File.delete reports failure by returning false, so a file that cannot be deleted stays
        // in the queue silently.
        runCatching {
            item.file.delete()
            metaFile(context, item.id).delete()
        }
    }

    /** 记录一次失败尝试（用于重试计数与隔离判定） */
    fun bumpAttempt(context: Context, item: OutboxPhoto, error: String?) {
        runCatching {
            // The whole meta is rebuilt from the item snapshot, so attempts is the item's count
            // plus one. For example, 2 becomes 3, and two bumps on the same stale item both write
            // 3. lastError is cut to 200 characters.
            val meta = Meta(
                item.kind, item.orderNo, item.photoType, item.photoTypeName, item.photoKey,
                item.lat, item.lng, item.address, item.captureSource,
                item.queuedAt, item.attempts + 1, System.currentTimeMillis(), error?.take(200), item.durationSec
            )
            metaFile(context, item.id).writeText(gson.toJson(meta))
        }
    }

    /**
     * 服务端拒绝 → 记录一次失败后把文件与 .json 改名为 .failed 隔离，
     * 不再出现在 [list] 里，但保留文件。彻底放弃此张。
     */
    fun quarantine(context: Context, item: OutboxPhoto, reason: String?) {
        runCatching {
            // Bumping first means the quarantined .json keeps the final attempt count and the
            // reason.
            bumpAttempt(context, item, reason)
            val media = item.file
            val js = metaFile(context, item.id)
            // The .failed suffix stops both the ".json" filter in list and the mediaFile lookup from
            // matching these files.
            media.renameTo(File(media.parentFile, "${media.name}.failed"))
            js.renameTo(File(js.parentFile, "${js.name}.failed"))
            Log.w(TAG, "照片被服务端拒绝，已隔离：${item.id} / ${reason ?: "-"}")
        }
    }

    /** 清理过期（>7 天）与超额（>80 张丢最旧）。 */
    fun prune(context: Context) {
        val all = list(context)
        if (all.isEmpty()) return
        // MAX_AGE_MS is 604,800,000 ms. An entry with queuedAt 0, which parse substitutes when the
        // value is missing, is always older than the cutoff and is dropped.
        val cutoff = System.currentTimeMillis() - MAX_AGE_MS
        all.filter { it.queuedAt < cutoff }.forEach {
            Log.w(TAG, "待上传照片超过 7 天，丢弃：${it.id}")
            remove(context, it)
        }
        // all is sorted ascending, so take() below picks the oldest. For example, 90 unexpired
        // entries lose their 10 oldest.
        val remain = all.filter { it.queuedAt >= cutoff }
        if (remain.size > MAX_ITEMS) {
            remain.take(remain.size - MAX_ITEMS).forEach {
                Log.w(TAG, "待上传队列超过 $MAX_ITEMS 张，丢弃最旧：${it.id}")
                remove(context, it)
            }
        }
    }

    /** 指定工单已在队列中的照片（kind==photo）的 photoKey 集合。 */
    fun queuedKeys(context: Context, orderNo: String): Set<String> =
        list(context).filter { it.orderNo == orderNo && it.kind == "photo" }
            .mapNotNull { it.photoKey }.toSet()

    /**
     * Every field is nullable with a default, so JSON that lacks a field still parses. The
     * positional constructor calls in enqueue and bumpAttempt depend on this field order.
     */
    private data class Meta(
        val kind: String? = null,
        val orderNo: String? = null,
        val photoType: String? = null,
        val photoTypeName: String? = null,
        val photoKey: String? = null,
        val lat: Double? = null,
        val lng: Double? = null,
        val address: String? = null,
        val captureSource: String? = null,
        val queuedAt: Long? = null,
        val attempts: Int? = null,
        val lastAttemptAt: Long? = null,
        val lastError: String? = null,
        val durationSec: Int? = null
    )

    private fun parse(context: Context, jsonFile: File): OutboxPhoto? {
        return runCatching {
            val id = jsonFile.name.removeSuffix(".json")
            // An empty file makes fromJson return null, and the entry is skipped without being
            // deleted.
            val m = gson.fromJson(jsonFile.readText(), Meta::class.java) ?: return null
            val media = mediaFile(context, id)
            // Deleting the orphan meta here means a later list call no longer sees it.
            if (!media.isFile || media.length() <= 0L) { jsonFile.delete(); return null }   // 孤儿 meta
            OutboxPhoto(
                id = id,
                file = media,
                kind = m.kind?.takeIf { it.isNotBlank() } ?: "photo",
                orderNo = m.orderNo ?: "",
                photoType = m.photoType ?: "other",
                photoTypeName = m.photoTypeName ?: "技师上传",
                photoKey = m.photoKey?.takeIf { it.isNotBlank() },
                lat = m.lat,
                lng = m.lng,
                address = m.address?.takeIf { it.isNotBlank() },
                captureSource = m.captureSource?.takeIf { it.isNotBlank() },
                queuedAt = m.queuedAt ?: 0L,
                attempts = m.attempts ?: 0,
                lastAttemptAt = m.lastAttemptAt,
                lastError = m.lastError,
                durationSec = m.durationSec
            )
        }.getOrNull()
    }
}
