package com.almerex.rescue.technician.util

import android.content.Context
import com.almerex.rescue.technician.BuildConfig
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 未捕获异常记录：把崩溃写进 filesDir/crash/ 下的文本文件，再交还给原先的处理器
 * （系统照常结束进程）。
 */
object CrashReporter {
    private const val DIR_NAME = "crash"

    @Volatile private var appCtx: Context? = null
    @Volatile private var installed = false

    /**
     * Installs the handler once per process; a later call only points it at the new context.
     */
    @Synchronized
    fun install(context: Context) {
        appCtx = context.applicationContext ?: context
        if (installed) return
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // Writing must never hide the crash, so its own failure is swallowed.
            runCatching { write(thread, error) }
            previous?.uncaughtException(thread, error)
        }
    }

    private fun write(thread: Thread, error: Throwable) {
        val ctx = appCtx ?: return
        val dir = File(ctx.filesDir, DIR_NAME).apply { mkdirs() }
        val now = Date()
        val stack = StringWriter().also { error.printStackTrace(PrintWriter(it)) }
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(now)
        File(dir, "crash_$stamp.txt").writeText(
            "time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)}\n" +
                "version: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n" +
                "thread: ${thread.name}\n\n$stack",
        )
    }
}
