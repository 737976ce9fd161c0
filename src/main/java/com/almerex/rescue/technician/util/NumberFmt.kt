/*
 * Formats nullable numbers for display, passing null through; distance switches to km at 1000 m,
 * and whole money amounts drop their decimals.
 */
package com.almerex.rescue.technician.util

import java.util.Locale

/** 展示用数字格式。 */
object NumberFmt {

    /** "850m" / "2.4km"；未知返回 null。 */
    fun distance(meters: Double?): String? = meters?.let {
        // 999.9 truncates to "999m", and 1000 gives "1.0km".
        if (it < 1000) "${it.toInt()}m" else String.format(Locale.CHINA, "%.1fkm", it / 1000)
    }

    /** "¥1000" / "¥99.50"；未知返回 null。 */
    fun money(value: Double?): String? = value?.let {
        if (it % 1.0 == 0.0) "¥${it.toInt()}" else String.format(Locale.CHINA, "¥%.2f", it)
    }
}
