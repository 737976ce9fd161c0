/*
 * Posts one system notification per order push and makes sure the high-importance channel exists
 * first. Tapping the notification brings MainActivity forward with the order number as an extra.
 * Both the PendingIntent request code and the notification id come from the order number's hash,
 * so a new push for the same order replaces that order's earlier notification and intent extras.
 */
package com.almerex.rescue.technician.data.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.almerex.rescue.technician.MainActivity
import com.almerex.rescue.technician.R

/**
 * 订单推送的系统通知。
 *
 * 通知渠道 ("almerex_order_push")：高重要性、震动、显示角标。
 * 发送通知失败时静默忽略。
 */
object PushNotifier {

    private const val CHANNEL_ID = "almerex_order_push"
    /** 透传到 Intent extra，供点通知跳转/刷新时识别来源。 */
    const val EXTRA_ORDER_NO = "push_order_no"

    fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26, and below that the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // Once created, the channel keeps its settings; changing the values below does not alter
        // an installed channel.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "新订单提醒",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "有新的救援单派给你，或你的单被撤回/变更"
            enableVibration(true)
            setShowBadge(true)
        }
        nm.createNotificationChannel(channel)
    }

    /** 弹出订单推送通知；点击拉回前台并带上单号供刷新。 */
    fun notifyOrder(context: Context, orderNo: String, title: String, body: String) {
        ensureChannel(context)
        // An equal request code together with FLAG_UPDATE_CURRENT lets a later push for the same
        // order overwrite the extras of its existing PendingIntent.
        val requestCode = orderNo.hashCode()
        val launch = Intent(context, MainActivity::class.java).apply {
            // When MainActivity is already on top, it receives this intent in onNewIntent instead
            // of being recreated.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_ORDER_NO, orderNo)
        }
        val pending = PendingIntent.getActivity(
            context,
            requestCode,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Any exception from posting is swallowed, so a failure shows nothing and raises no error.
        runCatching {
            NotificationManagerCompat.from(context).notify(orderNo.hashCode(), notification)
        }
    }
}
