/*
 * Keeps one WebSocket open to the backend while a session token exists, and turns each
 * "order.status_changed" frame into a PushEvent that is first emitted on the shared flow and then
 * shown as a system notification. start and stop set the started flag that gates every connection
 * and reconnect, and connect builds the ws URL and hands the socket to Listener. Listener
 * callbacks run on OkHttp threads and update the volatile connected, socket and retryIndex fields.
 * After a failure or an abnormal close, scheduleReconnect posts a delayed connect on the main
 * looper, using the backoff table.
 */
package com.almerex.rescue.technician.data.push

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.almerex.rescue.technician.BuildConfig
import com.almerex.rescue.technician.core.AppConfig
import com.almerex.rescue.technician.core.ServiceLocator
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.TimeUnit

/**
 * WebSocket 订单推送客户端。
 *
 * 协议：WS <base>/ws?token=<token>。
 * 处理的报文：
 *   {"type":"order.status_changed","data":{order_no,event,event_label,status,work_node,work_node_name}}
 * 本客户端解析后 (a) 广播到 [flow] 供页面即时刷新；
 *             (b) 弹系统通知；断开后退避重连。
 *
 * 这是模块级单例：[start]/[stop] 跟随登录态。OkHttp 每 20s 发送 Ping 保活。
 */
object OrderPushClient {

    private const val TAG = "OrderPush"

    /**
     * With no replay, tryEmit never suspends: up to 16 events wait for slow collectors, and events
     * sent while nobody collects are dropped.
     */
    private val events: MutableSharedFlow<PushEvent> =
        MutableSharedFlow(extraBufferCapacity = 16)

    /** 解析出的订单推送；即使通知被系统屏蔽，页面也能拿到。 */
    val flow: SharedFlow<PushEvent>
        get() = events

    /**
     * True only from onOpen until a failure, a close or stop.
     */
    @Volatile var connected: Boolean = false
        private set

    /**
     * started allows reconnects, a non-null socket means an attempt is pending or a connection is
     * open, and retryIndex counts reconnects since the last successful open.
     */
    @Volatile private var started = false
    @Volatile private var socket: WebSocket? = null
    @Volatile private var retryIndex = 0
    /** 退避档位（秒），断开后逐级加大、封顶 30s。 */
    private val BACKOFF_SECONDS = longArrayOf(3L, 6L, 12L, 24L, 30L)

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)   // WS 常驻不设读超时
            .pingInterval(20, TimeUnit.SECONDS)      // 原生处理 Ping/Pong
            .retryOnConnectionFailure(true)
            .build()
    }

    /** 登录成功后启动推送；已运行则幂等忽略。 */
    @Synchronized
    fun start() {
        // A blank token also clears started, so an already posted reconnect does nothing.
        val token = ServiceLocator.session.token
        if (token.isNullOrBlank()) {
            started = false
            return
        }
        started = true
        // started is still set here, so repeated calls never open a second socket but a pending
        // reconnect can still proceed.
        if (socket != null) return
        connect()
    }

    /** 登出/会话失效：关闭连接，禁止重连。 */
    @Synchronized
    fun stop() {
        started = false
        connected = false
        retryIndex = 0
        // A normal 1000 close makes onClosed skip the reconnect, and started is already false as
        // well.
        runCatching { socket?.close(1000, "bye") }
        socket = null
    }

    private fun connect() {
        // The token is read again because a reconnect runs seconds later, and the session may have
        // changed by then.
        val token = ServiceLocator.session.token
        if (token.isNullOrBlank()) {
            socket = null
            return
        }
        val url = wsUrl(token)
        // No reconnect is scheduled on this path, so only a later start retries.
        if (url == null) {
            Log.w(TAG, "无法推导 WS 地址，跳过推送")
            return
        }
        val request = Request.Builder().url(url).build()
        // This returns at once, and the outcome arrives through Listener callbacks.
        socket = http.newWebSocket(request, Listener())
        // Only the base URL is logged, so the token in the query string stays out of the log.
        Log.i(TAG, "连接推送：${AppConfig.BASE_URL}ws")
    }

    /** ws(s)://<base 去掉协议与末尾 '/'>/ws?token=...；base 不是 http(s) 时返回 null。 */
    private fun wsUrl(token: String): String? {
        val base = AppConfig.BASE_URL
        val scheme = when {
            base.startsWith("https://") -> "wss://"
            base.startsWith("http://") -> "ws://"
            else -> return null
        }
        // trimEnd removes every trailing slash, so "/ws" is never doubled, and any path in the
        // base is kept.
        val host = base.removePrefix("https://").removePrefix("http://").trimEnd('/')
        return scheme + host + "/ws?token=" + token
    }

    private class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            connected = true
            // Resetting the index means the next disconnect waits 3s again.
            retryIndex = 0
            Log.i(TAG, "推送已连接")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (BuildConfig.DEBUG) Log.d(TAG, "收到：$text")
            try {
                val root = JsonParser.parseString(text).asJsonObject
                // Frames with a missing, null or different type are ignored, and a non-string type
                // throws into the catch below.
                val type = root.get("type")?.takeIf { !it.isJsonNull }?.asString ?: return
                if (type != "order.status_changed") return
                // If data is present but not an object, this throws and the frame is dropped by
                // the catch.
                val data = root.getAsJsonObject("data") ?: return
                val orderNo = data.stringField("order_no") ?: return
                val ev = PushEvent(
                    orderNo = orderNo,
                    event = data.stringField("event"),
                    eventLabel = data.stringField("event_label"),
                    status = data.stringField("status"),
                    workNode = data.stringField("work_node"),
                    workNodeName = data.stringField("work_node_name"),
                )
                // The event is emitted before the notification is built, so pages get it even when
                // notifications fail or are blocked.
                events.tryEmit(ev)
                notify(ev)
            } catch (t: Throwable) {
                Log.w(TAG, "推送报文解析失败：${t.message}")
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // A socket that stop or a later start has replaced leaves the current one alone.
            if (socket !== webSocket) return
            connected = false
            // The socket is cleared before scheduling, so the posted task's socket == null check
            // passes.
            socket = null
            Log.w(TAG, "推送连接失败：${t.message}")
            scheduleReconnect()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (socket !== webSocket) return
            connected = false
            socket = null
            Log.i(TAG, "推送已关闭：$code $reason")
            // Code 1000 is the close that stop sends and does not reconnect; any other code does.
            if (code != 1000) scheduleReconnect()
        }
    }

    /**
     * Returns null for a missing key or a JSON null; an object or array value throws.
     */
    private fun JsonObject.stringField(key: String): String? =
        get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun notify(ev: PushEvent) {
        // 仅在依赖已初始化后弹通知。
        if (!ServiceLocator.ready) return
        // For example, a blank label with order "A1" and no node name gives the title "订单更新" and
        // the body "单号 A1".
        val title = ev.eventLabel?.takeIf { it.isNotBlank() } ?: "订单更新"
        val body = buildString {
            append("单号 ").append(ev.orderNo)
            ev.workNodeName?.takeIf { it.isNotBlank() }?.let { append(" · ").append(it) }
        }
        // Failures here are swallowed, so they never reach onMessage's catch.
        runCatching { PushNotifier.notifyOrder(ServiceLocator.context, ev.orderNo, title, body) }
    }

    /** 退避重连；登出后 [started]=false 即不再重连。 */
    private fun scheduleReconnect() {
        if (!started) return
        // The index is clamped to the last entry: attempts one to five wait 3, 6, 12, 24 and 30s,
        // and every later attempt waits 30s.
        val delaySec = BACKOFF_SECONDS[retryIndex.coerceAtMost(BACKOFF_SECONDS.lastIndex)]
        retryIndex++
        Log.i(TAG, "推送断开，${delaySec}s 后重连（第 $retryIndex 次）")
        Handler(Looper.getMainLooper()).postDelayed({
            // This is checked again when the task runs: if stop ran or start already connected,
            // the task does nothing.
            if (started && socket == null) connect()
        }, delaySec * 1000)
    }
}
