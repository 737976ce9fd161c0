/*
 * Wraps the system LocationManager to deliver raw WGS-84 fixes from the GPS and network providers.
 * start stores the interval, distance and callback, then register picks the providers that are
 * switched on and attaches one shared listener on the main looper. stop and refresh both go
 * through unregister. The stored callback acts as the "started" flag, while listener records
 * whether any provider actually accepted the registration. start, stop and refresh are
 * synchronized on the instance, so their unregister and register steps do not interleave.
 */
package com.almerex.rescue.technician.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * 设备定位（系统 [LocationManager]，GPS + 网络两路）。给出的坐标是 WGS-84 原始值，
 * 上报或算距离前由调用方经 [CoordTransform] 转换。
 */
class LocationTracker(context: Context) {
    /**
     * Only the application context is kept, falling back to the given context when that is null,
     * so the tracker does not hold on to the caller's Activity.
     */
    private val appCtx = context.applicationContext ?: context
    /**
     * The safe cast yields null when the service is unavailable, and every method then returns
     * early without doing anything.
     */
    private val manager = appCtx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    /**
     * Non-null only after at least one provider accepted the shared listener; isListening reads
     * this field.
     */
    private var listener: LocationListener? = null
    private var minTimeMs = 0L
    private var minDistanceM = 0f
    private var onFix: ((Location) -> Unit)? = null

    /** 精确或粗略定位权限任一已授予。 */
    fun hasPermission(): Boolean =
        granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * 系统缓存的最近位置：GPS 与网络两路中较新的一个；无权限或都没有时为 null。
     */
    @SuppressLint("MissingPermission")
    fun lastKnown(): Location? {
        val lm = manager ?: return null
        if (!hasPermission()) return null
        return PROVIDERS
            .mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
            .maxByOrNull { it.time }
    }

    /**
     * 开始连续定位，每个新位置交给 [onFix]（主线程）。已在监听时先停掉旧的再按新参数开始。
     * 没有权限时不做任何事。
     */
    @Synchronized
    fun start(minTimeMs: Long, minDistanceM: Float, onFix: (Location) -> Unit) {
        // The old listener is removed before the new parameters are stored, so two listeners are
        // never attached at once.
        stop()
        this.minTimeMs = minTimeMs
        this.minDistanceM = minDistanceM
        this.onFix = onFix
        register()
    }

    /** 停止定位并丢掉回调。 */
    @Synchronized
    fun stop() {
        unregister()
        onFix = null
    }

    /** 定位开关变化后按当前开启的 provider 重新注册；未在监听时不做事。 */
    @Synchronized
    fun refresh() {
        // onFix is cleared only by stop, so a null here means tracking was never started or has
        // since been stopped.
        if (onFix == null) return
        unregister()
        register()
    }

    /** 当前是否有 provider 在监听。 */
    fun isListening(): Boolean = listener != null

    @SuppressLint("MissingPermission")
    private fun register() {
        val lm = manager ?: return
        val callback = onFix ?: return
        if (!hasPermission()) return
        // One listener serves both providers, so a single removeUpdates call detaches GPS and
        // network together.
        val l = LocationListener { loc -> callback(loc) }
        // Only providers that exist and are switched on are used; refresh() re-picks them.
        val enabled = PROVIDERS.filter { p ->
            runCatching { p in lm.allProviders && lm.isProviderEnabled(p) }.getOrDefault(false)
        }
        val registered = enabled.count { p ->
            runCatching { lm.requestLocationUpdates(p, minTimeMs, minDistanceM, l, Looper.getMainLooper()) }.isSuccess
        }
        // If no registration succeeds, the callback is still kept, so a later refresh can retry
        // once a provider is switched on.
        if (registered > 0) listener = l
    }

    private fun unregister() {
        val l = listener ?: return
        listener = null
        runCatching { manager?.removeUpdates(l) }
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(appCtx, permission) == PackageManager.PERMISSION_GRANTED

    private companion object {
        /**
         * lastKnown keeps the first maximum it finds, so when two fixes have equal timestamps the
         * GPS fix wins over the network one.
         */
        val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    }
}
