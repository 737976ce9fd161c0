/*
 * Starts external apps through implicit intents for map navigation, web links, dialing and
 * clipboard copy, and shows a toast when an action cannot proceed. navigate tries three URIs in a
 * fixed order through startView and stops at the first one that launches. startView turns a
 * missing handler or a SecurityException into false instead of throwing. Every launch adds
 * FLAG_ACTIVITY_NEW_TASK, so a non-activity Context can be passed. App-scheme URIs put latitude
 * first, while the web URIs put longitude first.
 */
package com.almerex.rescue.technician.util

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.almerex.rescue.technician.location.GeoPoint

/**
 * 外部导航 / 拨号 / 复制，用原生 Intent。
 * 导航依次尝试高德 App、百度 App，都拉不起时回落高德网页路线页。
 */
object Navigator {

    /**
     * Sent as the source parameter in every map URI built here.
     */
    private const val SRC = "almerex-technician"

    /**
     * 用高德/百度原生导航至目标点。
     * @return true 表示成功拉起导航，false 表示无法拉起。
     */
    fun navigate(context: Context, target: GeoPoint, name: String): Boolean {
        // Returns before any URI is built, so no map app is opened for a bad point.
        if (!target.isValid) {
            toast(context, "订单缺少有效坐标，无法导航")
            return false
        }
        // Encoded once and reused by the Amap app and web URIs; the Baidu URI carries no name.
        val label = Uri.encode(name.ifBlank { "救援地点" })
        // 1) 高德 App。
        val amap = Uri.parse(
            "androidamap://route/plan/?sourceApplication=$SRC" +
                "&dlat=${target.lat}&dlon=${target.lng}&dname=$label&dev=0&t=0"
        )
        // false means no app handles the androidamap scheme, so the next option is tried.
        if (startView(context, amap)) return true

        // 2) 百度 App（坐标类型 gcj02）。
        val baidu = Uri.parse(
            "baidumap://map/direction?destination=${target.lat},${target.lng}" +
                "&coord_type=gcj02&mode=driving&src=$SRC"
        )
        // Declares the same GCJ-02 coordinates given to Amap, so no conversion is done.
        if (startView(context, baidu)) return true

        // 3) 回落高德网页路线页。
        val web = Uri.parse(
            "https://uri.amap.com/navigation?to=${target.lng},${target.lat},$label" +
                "&mode=car&coordinate=gaode&callnative=0&src=$SRC"
        )
        // An https link usually opens in a browser; this fails only when no handler exists.
        if (startView(context, web)) return true

        // Unlike openUrl, no toast is shown here; the caller learns of the failure only through
        // false.
        return false
    }

    /** 地点预览页链接（/marker）。 */
    fun previewUrl(target: GeoPoint, name: String): String {
        val label = Uri.encode(name.ifBlank { "救援地点" })
        // Longitude comes before latitude, the reverse of the app-scheme URIs.
        return "https://uri.amap.com/marker?position=${target.lng},${target.lat}" +
            "&name=$label&src=$SRC&coordinate=gaode&callnative=0"
    }

    /** 用系统浏览器打开地点预览页。 */
    fun openInBrowser(context: Context, target: GeoPoint, name: String) {
        val uri = Uri.parse(previewUrl(target, name))
        // The result is ignored, so if no browser is available nothing is shown.
        startView(context, uri)
    }

    /** 打开一个任意 URL，无法处理时提示。 */
    fun openUrl(context: Context, url: String?): Boolean {
        // Null or blank input is rejected before Uri.parse.
        if (url.isNullOrBlank()) {
            toast(context, "链接不可用")
            return false
        }
        val ok = startView(context, Uri.parse(url))
        if (!ok) toast(context, "没有可打开该链接的应用")
        return ok
    }

    /**
     * 拨号：拉起系统拨号盘并预填号码，无需 CALL_PHONE 运行时权限。
     *
     * @param emptyMessage 号码为空时提示的文案（默认「没有联系电话」）。
     */
    fun dial(context: Context, phone: String?, emptyMessage: String? = null) {
        // Trimming makes a whitespace-only number count as empty.
        val number = phone?.trim().orEmpty()
        if (number.isEmpty()) {
            // A blank custom message also falls back to the default text.
            val msg = if (emptyMessage.isNullOrBlank()) "没有联系电话" else emptyMessage
            toast(context, msg)
            return
        }
        // Any exception from startActivity turns into a toast.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(number)}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure { toast(context, "无法打开拨号盘") }
    }

    /**
     * label is both the clip description and part of the success toast; label "电话" shows "已复制电话".
     */
    fun copy(context: Context, text: String?, label: String = "内容") {
        if (text.isNullOrBlank()) {
            toast(context, "没有可复制的内容")
            return
        }
        // Failures here are swallowed with no toast.
        runCatching {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText(label, text))
            toast(context, "已复制$label")
        }
    }

    /**
     * Only these two exceptions are caught; any other propagates to the caller.
     */
    private fun startView(context: Context, uri: Uri): Boolean = try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        true
    } catch (e: ActivityNotFoundException) {
        false
    } catch (e: SecurityException) {
        false
    }

    private fun toast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
