/*
 * Records microphone audio as mono AAC into a timestamped .m4a in the cache directory, one clip
 * per instance at a time. start builds and starts a MediaRecorder and stores it, its file and a
 * start time in the three fields only after it is running. stop and cancel both take those fields
 * and null them before touching the recorder, then release it. A second stop or cancel therefore
 * returns early. Because start begins with cancel, starting again discards the clip in progress.
 */
package com.almerex.rescue.technician.util

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/**
 * 现场录音（[MediaRecorder]，AAC 存 .m4a，放在 cacheDir）。一个实例同一时间只录一段。
 */
class AudioRecorder(context: Context) {
    private val appCtx = context.applicationContext ?: context
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    /**
     * 开始录音。已在录时先丢弃上一段。麦克风不可用等失败时清理并返回 false。
     */
    fun start(): Boolean {
        cancel()
        val out = File(appCtx.cacheDir, "audio_${System.currentTimeMillis()}.m4a")
        // The MediaRecorder(Context) constructor exists only from API 31; older devices get the
        // deprecated no-argument one.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(appCtx)
            else @Suppress("DEPRECATION") MediaRecorder()
        // MediaRecorder requires this order: source, format, encoder, parameters, output file,
        // prepare, start. A step out of order or a busy microphone throws into onFailure.
        return runCatching {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Mono speech: 16 kHz / 32 kbps keeps uploads small on a weak signal.
            r.setAudioChannels(1)
            r.setAudioSamplingRate(16_000)
            r.setAudioEncodingBitRate(32_000)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
            // Fields are set only once start() succeeded, so after a failure stop sees no recorder
            // and returns null.
            recorder = r
            file = out
            startedAt = SystemClock.elapsedRealtime()
        }.onFailure {
            runCatching { r.release() }
            out.delete()
        }.isSuccess
    }

    /**
     * 停止并返回（文件, 整秒时长）。没在录、不足 1 秒或文件为空时删掉并返回 null。
     */
    fun stop(): Pair<File, Int>? {
        val r = recorder ?: return null
        val out = file
        // Integer division truncates: 1999 ms gives 1 second, and 999 ms gives 0, which is
        // rejected below.
        val seconds = ((SystemClock.elapsedRealtime() - startedAt) / 1000L).toInt()
        // Clearing the fields first leaves the instance ready for a new start whatever stop or
        // release do next.
        recorder = null
        file = null
        // MediaRecorder.stop throws when nothing was captured, e.g. a stop right after start.
        val stopped = runCatching { r.stop() }.isSuccess
        runCatching { r.release() }
        if (out == null) return null
        if (!stopped || seconds < 1 || !out.isFile || out.length() <= 0L) {
            out.delete()
            return null
        }
        return out to seconds
    }

    /** 停止并删除当前录音；没在录时什么也不做。 */
    fun cancel() {
        val r = recorder ?: return
        val out = file
        recorder = null
        file = null
        // A stop failure is ignored here because the file is deleted anyway.
        runCatching { r.stop() }
        runCatching { r.release() }
        out?.delete()
    }
}
