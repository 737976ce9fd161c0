/*
 * Runs process-wide setup once at startup: crash reporting comes first, then the service locator,
 * a reset of the work state, the location and push notification channels, and cleanup of old
 * compressed images.
 */
package com.almerex.rescue.technician

import android.app.Application
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.core.WorkState
import com.almerex.rescue.technician.data.push.PushNotifier
import com.almerex.rescue.technician.location.LocationService
import com.almerex.rescue.technician.util.CrashReporter
import com.almerex.rescue.technician.util.ImageCompressor

class AlmerexApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // 最早挂未捕获异常上报
        CrashReporter.install(this)
        // This runs in Application.onCreate, which finishes before MainActivity starts, so
        // ServiceLocator.session is ready when the activity hydrates it.
        ServiceLocator.init(this)
        // 进程启动时重置「接单状态」
        WorkState.reset()
        LocationService.ensureChannel(this)
        PushNotifier.ensureChannel(this)
        // 清除旧的压缩图片缓存
        ImageCompressor.cleanupOld(this)
    }
}
