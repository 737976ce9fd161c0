package com.almerex.rescue.technician.util

import java.time.Duration
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 时区 + 格式化 工具类。
 */
object TimeFmt {
    /** 北京时区 */
    val CN: ZoneId = ZoneId.of("Asia/Shanghai")

    private val MD_HM = DateTimeFormatter.ofPattern("MM-dd HH:mm")
    private val FULL  = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val HM    = DateTimeFormatter.ofPattern("HH:mm")

    /** 解析 ISO 字符串；带时区偏移则先转到北京时区的 LocalDateTime。解析失败返回 null。 */
    fun parse(iso: String?): LocalDateTime? {
        val s = iso?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Any parse exception becomes null, which the formatters show as "-".
        return runCatching {
            // 有偏移后缀（+08:00 / -05:00 / Z） → OffsetDateTime 转 CN wall-clock
            val hasOffset = (s.length > 19 && s.substring(19).any { it == '+' || it == '-' }) || s.endsWith("Z")
            // Index 19 follows "yyyy-MM-ddTHH:mm:ss", so a sign from there on (after any fraction
            // of a second) or a trailing Z means an offset is present.
            if (hasOffset) {
                OffsetDateTime.parse(s)
                    .atZoneSameInstant(CN)
                    .toLocalDateTime()
            } else {
                // Strings without an offset are read as Beijing wall-clock time unchanged.
                LocalDateTime.parse(s, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            }
        }.getOrNull()
    }

    /** 04-27 13:21 */
    fun mdHm(iso: String?): String {
        val t = parse(iso) ?: return "-"
        return t.format(MD_HM)
    }

    /** 完整 2026-04-27 13:21:00 */
    fun full(iso: String?): String {
        val t = parse(iso) ?: return "-"
        return t.format(FULL)
    }

    /** 仅时分 13:21 */
    fun hm(iso: String?): String {
        val t = parse(iso) ?: return "-"
        return t.format(HM)
    }

    /** 相对时间：刚刚 / XX 分钟前 / XX 小时前 / XX 天前 / 04-25 */
    fun relative(iso: String?): String {
        val t = parse(iso) ?: return "-"
        val now = LocalDateTime.now(CN)
        val diff = Duration.between(t, now).seconds
        return when {
            // A future time gives negative seconds and shows the date.
            diff < 0            -> mdHm(iso)  // 未来
            diff < 60           -> "刚刚"
            // Integer division truncates, so 150 seconds gives "2 分钟前".
            diff < 3600         -> "${diff / 60} 分钟前"
            diff < 86400        -> "${diff / 3600} 小时前"
            // Past 604800 seconds (seven days) the date is shown.
            diff < 86400 * 7    -> "${diff / 86400} 天前"
            else                -> mdHm(iso)
        }
    }

    /**
     * 当前客户端北京时间的 ISO 字符串（ISO_LOCAL_DATE_TIME，带 T）。
     */
    fun clientNowIso(): String =
        LocalDateTime.now(CN).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
}
