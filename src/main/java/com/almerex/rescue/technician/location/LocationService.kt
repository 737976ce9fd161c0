/*
 * Runs a foreground service that keeps the technician's position and online status reported to the
 * backend while the service is alive. Location fixes from the tracker pass through a quality
 * filter into a single cached location. A heartbeat loop reads that cache, drops it if stale,
 * converts it to GCJ-02 and sends it. A parallel loop retries queued offline photos. A stop
 * command sends one offline heartbeat before the service stops itself, and onDestroy tears down
 * the jobs, tracker, receiver and scope in that order.
 */
package com.almerex.rescue.technician.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.almerex.rescue.technician.MainActivity
import com.almerex.rescue.technician.R
import com.almerex.rescue.technician.core.AppConfig
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.core.WorkState
import com.almerex.rescue.technician.data.photo.PhotoOutboxFlusher
import com.almerex.rescue.technician.data.push.OrderPushClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 后台位置上报前台服务。
 *
 *  - 启动前置 [ServiceLocator.locationTracker] 权限检查——没授权时不起前台服务。
 *  - 每 30 秒向后端发一次心跳，带上最近一次可用位置。
 *  - 每分钟补发一次离线照片队列。
 *  - 停止上班（ACTION_STOP）→ 上报 offline、stopSelf。
 */
class LocationService : Service() {

    /**
     * SupervisorJob keeps a failing heartbeat or outbox coroutine from cancelling the other. The
     * scope is cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val tracker: LocationTracker by lazy { ServiceLocator.locationTracker }

    /**
     * Volatile because the tracker callback writes it while the IO coroutines read it.
     */
    @Volatile private var lastLocation: Location? = null
    private var heartbeatJob: Job? = null
    private var outboxJob: Job? = null
    /**
     * Lets onDestroy unregister only a receiver that was actually registered, since registration
     * can fail.
     */
    private var providersReceiverRegistered = false

    // 定位开关状态变化时，让 tracker 重新选择 provider。
    private val providersReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
                runCatching { tracker.refresh() }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        providersReceiverRegistered = runCatching {
            ContextCompat.registerReceiver(
                this,
                providersReceiver,
                IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }.isSuccess
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop command never enters the foreground. It sends the offline heartbeat first and
        // stops only after that coroutine finishes.
        if (intent?.action == ACTION_STOP) {
            scope.launch {
                goOffline()
                stopSelf()
            }
            return START_NOT_STICKY
        }
        // Entering the foreground comes before the blocking session load, because a service
        // started with startForegroundService must call startForeground promptly.
        if (!startAsForeground()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // 系统以 null intent 重建服务时，先同步加载登录态再判断，未登录则停止。
        val session = ServiceLocator.session
        session.hydrateBlocking()
        // Only a system restart, which has a null intent, is checked against the login state. An
        // explicit start proceeds even when logged out, and report then skips each beat.
        if (intent == null && !session.isLoggedIn()) {
            stopSelf()
            return START_NOT_STICKY
        }
        beginTracking()
        // 被系统杀掉后由系统重建。
        return START_STICKY
    }

    override fun onDestroy() {
        // Jobs are cancelled and the tracker stopped before the scope is cancelled, so no callback
        // keeps feeding a dead service.
        heartbeatJob?.cancel()
        outboxJob?.cancel()
        tracker.stop()
        if (providersReceiverRegistered) {
            runCatching { unregisterReceiver(providersReceiver) }
        }
        scope.cancel()
        super.onDestroy()
    }

    private fun startAsForeground(): Boolean {
        ensureChannel(this)
        val notification = buildNotification("正在上报位置与在线状态")
        return runCatching {
            // From Q onward the location foreground type is declared. Older versions pass 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(
                    this,
                    NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
                )
            } else {
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, 0)
            }
        }.isSuccess
    }

    private fun buildNotification(text: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds, and it
        // must be immutable.
        val tapIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(text)
            .setContentIntent(tapIntent)
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    private fun beginTracking() {
        // 先用已缓存的位置，再开始连续定位（30 秒 / 50 米）。
        tracker.lastKnown()?.let(::acceptFix)
        tracker.start(30_000L, AppConfig.LOCATION_MIN_DISTANCE_M) { loc ->
            acceptFix(loc)
        }

        // 实时派单通道。
        runCatching { OrderPushClient.start() }

        // A repeated start command restarts the tracker and push client but never duplicates the
        // loops. outboxJob is set together with heartbeatJob, so this one guard covers both.
        if (heartbeatJob != null) return
        heartbeatJob = scope.launch {
            // 每 30 秒上报一次心跳。
            while (isActive) {
                // A null location still sends a heartbeat, just without coordinates.
                report(freshLocation())
                delay(AppConfig.HEARTBEAT_INTERVAL_MS)
            }
        }
        outboxJob = scope.launch {
            // 离线照片队列：启动后立即补发，之后按固定周期重试。
            PhotoOutboxFlusher.refreshPending(this@LocationService)
            runCatching { PhotoOutboxFlusher.flush(this@LocationService, ServiceLocator.repository) }
            while (isActive) {
                delay(OUTBOX_FLUSH_INTERVAL_MS)
                runCatching { PhotoOutboxFlusher.flush(this@LocationService, ServiceLocator.repository) }
            }
        }
    }

    /**
     * 质量护栏：
     *  - 已有较准的 GPS 位置时，不用网络定位覆盖它。
     *  - 精度差（>100m）时，若已有较准的可用位置，不用当前值刷新；
     *    否则也喂进去——好过什么都没有。
     */
    private fun acceptFix(location: Location) {
        // lastFix passes through the staleness filter, so an outdated cache counts as absent.
        // Example: the cached GPS fix is 20 m and a network fix of 30 m arrives, so it is dropped.
        // A GPS fix of 150 m against that cache is not stored. A fix of 150 m with no usable cache
        // is stored.
        val lastFix = freshLocation()
        val incomingFromGps = location.provider == LocationManager.GPS_PROVIDER
        val lastIsGps = lastFix?.provider == LocationManager.GPS_PROVIDER
        val incomingAccurate = isAccurate(location)
        if (!incomingFromGps && lastIsGps && lastFix != null && isAccurate(lastFix)) return
        if (incomingAccurate || lastFix == null || !isAccurate(lastFix)) {
            lastLocation = location
        }
    }

    /**
     * A fix without accuracy counts as accurate. Exactly 100 m still passes.
     */
    private fun isAccurate(location: Location): Boolean =
        !location.hasAccuracy() || location.accuracy <= MAX_ACCURACY_M

    /**
     * 可用于上报的最近位置。
     *
     * 定位监听中时缓存值即为当前位置；否则只接受不超过 [STALE_LOCATION_MS] 的缓存值。
     */
    private fun freshLocation(): Location? {
        val loc = lastLocation ?: return null
        if (tracker.isListening()) return loc
        // Converts nanoseconds to milliseconds. An age of 9 minutes is kept and 11 minutes returns
        // null. A negative age, meaning the fix is newer than now, is also rejected.
        val age = (SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos) / 1_000_000L
        return loc.takeIf { age in 0L..STALE_LOCATION_MS }
    }

    private suspend fun report(location: Location?) {
        val repo = ServiceLocator.repository
        if (!repo.session.isLoggedIn()) return
        // 设备原始 WGS84 → GCJ-02 后上报。
        val gcj = location?.let { CoordTransform.wgs84ToGcj02(it.latitude, it.longitude) }
        repo.heartbeat(
            lat = gcj?.takeIf { it.isValid }?.lat,
            lng = gcj?.takeIf { it.isValid }?.lng,
            speed = location?.takeIf { it.hasSpeed() }?.speed?.toDouble(),
            heading = location?.takeIf { it.hasBearing() }?.bearing?.toInt(),
            status = if (WorkState.busy) "busy" else "online",
        )
    }

    /** 停止上班时调用：上报 offline。 */
    private suspend fun goOffline() {
        val repo = ServiceLocator.repository
        if (!repo.session.isLoggedIn()) return
        // Failure is swallowed so the caller's stopSelf always runs.
        runCatching { repo.heartbeat(lat = null, lng = null, status = "offline") }
    }

    companion object {
        const val ACTION_START = "com.almerex.rescue.technician.action.START_TRACKING"
        const val ACTION_STOP = "com.almerex.rescue.technician.action.STOP_TRACKING"

        const val CHANNEL_ID = "almerex_location_report"
        private const val NOTIFICATION_ID = 1001
        /** 作废过滤：上报时缓存值超过 10 分钟不送。 */
        private const val STALE_LOCATION_MS = 10 * 60_000L
        /** 队列汇报：每分钟扫一次离线待传。 */
        private const val OUTBOX_FLUSH_INTERVAL_MS = 60_000L
        /**
         * 可接受精度阈值：超过则视为质量差,尽量不用当前点刷新最后基准，退化时再兜底。
         */
        private const val MAX_ACCURACY_M = 100f

        /**
         * 定位权限齐备才起前台服务。
         */
        fun start(context: Context): Boolean {
            // Returns false when permission is missing or when starting the service throws.
            if (!ServiceLocator.locationTracker.hasPermission()) return false
            val intent = Intent(context, LocationService::class.java).setAction(ACTION_START)
            return runCatching { ContextCompat.startForegroundService(context, intent) }.isSuccess
        }

        fun stop(context: Context) {
            runCatching {
                // Stopping this way skips the offline heartbeat, which is sent only for
                // ACTION_STOP.
                context.stopService(Intent(context, LocationService::class.java))
            }
        }

        fun ensureChannel(context: Context) {
            // Notification channels exist only from O onward, so earlier versions need nothing
            // here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return
            // An existing channel is left as is, so later name or description strings are not
            // re-applied here.
            if (manager.getNotificationChannel(CHANNEL_ID) != null) return
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notif_channel_name),
                NotificationManager.IMPORTANCE_LOW, // 低优先级：不打扰的持续通知
            ).apply {
                description = context.getString(R.string.notif_channel_desc)
                setShowBadge(false)
            }
            manager.createNotificationChannel(channel)
        }
    }
}
