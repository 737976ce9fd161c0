package com.almerex.rescue.technician.update

import android.content.Context

/**
 * 自动更新开关，存在 SharedPreferences 里，重启不丢。默认开启：发现新版即自动下载。
 */
object UpdatePrefs {
    private const val FILE = "almerex_update_prefs"
    private const val KEY_AUTO_UPDATE = "auto_update"

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_AUTO_UPDATE, true)

    fun setEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_AUTO_UPDATE, on).apply()
    }
}
