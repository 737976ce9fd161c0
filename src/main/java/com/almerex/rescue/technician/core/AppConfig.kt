package com.almerex.rescue.technician.core

import com.almerex.rescue.technician.BuildConfig

/**
 * App-wide config: backend base URL.
 */
object AppConfig {
    private const val API_PREFIX = "api/v1/"

    /** JVM system property `almerex.api.base` overrides the built-in address. */
    val BASE_URL: String = System.getProperty("almerex.api.base", "https://app.backend.example/")
    val API_BASE = if (BASE_URL.endsWith("/")) BASE_URL + API_PREFIX else "$BASE_URL/$API_PREFIX"

    /** Minimum distance between location updates (m). */
    const val LOCATION_MIN_DISTANCE_M = 50f

    /** Heartbeat interval foreground (ms). */
    const val HEARTBEAT_INTERVAL_MS = 30_000L

    /** Order list poll interval (ms). */
    const val ORDER_POLL_INTERVAL_MS = 20_000L

    /** Photo compression max edge (px). */
    const val PHOTO_MAX_EDGE = 1600
    const val PHOTO_JPEG_QUALITY = 80

    /** 高德 Web 服务 Key。 */
    const val AMAP_WEB_KEY = ""

    val isDebug: Boolean get() = BuildConfig.DEBUG

    /** Resolves a relative path against [BASE_URL]; absolute URLs pass through. */
    fun absoluteUrl(path: String?): String? {
        if (path.isNullOrBlank()) return null
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        val base = BASE_URL.trimEnd('/')
        return if (path.startsWith("/")) base + path else "$base/$path"
    }
}
