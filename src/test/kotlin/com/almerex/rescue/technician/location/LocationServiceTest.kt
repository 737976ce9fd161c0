package com.almerex.rescue.technician.location

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.almerex.rescue.technician.MainActivity
import com.almerex.rescue.technician.TestBackend
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.core.WorkState
import com.almerex.rescue.technician.data.api.WorkEventRequest
import com.almerex.rescue.technician.data.photo.PhotoOutbox
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class LocationServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    init {
        TestBackend.signIn()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val stub = TestBackend.stub

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits with the main looper running, where the view-model's coroutines resume. */
    private fun until(condition: () -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * The tracker is a process singleton built with the application of the first test in this JVM, so
     * the fix goes to the LocationManager it really listens to, not to this test's one.
     */
    private fun trackerLocationManager() = LocationTracker::class.java.getDeclaredField("manager")
        .apply { isAccessible = true }.get(ServiceLocator.locationTracker) as LocationManager

    /** Switches offline: reports offline, then stops the service; returns the stop request. */
    private fun goOffline(switch: SemanticsNodeInteraction): Intent {
        switch.performClick()
        var stopped: Intent? = null
        until { stopped = stopped ?: shadowOf(app).nextStoppedService; stopped != null }
        assertEquals("offline", stub.lastHeartbeat?.get("status")?.asString)
        return stopped!!
    }

    @Test
    fun goingOnlineTracksAndReportsThenGoingOfflineStops() {
        // A photo of an accepted order waiting in the outbox goes up once the service runs.
        val orderNo = stub.dispatchNewOrder()
        runBlocking { ServiceLocator.repository.reportEvent(orderNo, WorkEventRequest("accept")) }.getOrThrow()
        val photo = File(app.cacheDir, "outbox-test.jpg").apply { writeBytes(ByteArray(2048) { 7 }) }
        assertTrue(PhotoOutbox.enqueue(app, photo, orderNo, "other", "技师上传", null, null, null, null, null))
        rule.waitUntil(15_000) { shown("在线 ·") && WorkState.busy }
        val switch = rule.onNode(isToggleable())

        goOffline(switch)
        shadowOf(app).clearStartedServices()

        // Going online starts the service and reports online (busy: the technician has active orders).
        val beats = stub.heartbeatCount
        switch.performClick()
        until { stub.heartbeatCount > beats }
        val start = shadowOf(app).nextStartedService
        assertEquals(LocationService.ACTION_START, start.action)

        // The system's part: run the service it asked for, with a GPS fix in Wuhan.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 30.5928; longitude = 114.3055; accuracy = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(trackerLocationManager()).simulateLocation(fix)
        val service = Robolectric.buildService(LocationService::class.java, start).create().startCommand(0, 1)
        assertTrue(ServiceLocator.locationTracker.isListening())
        val gcj = CoordTransform.wgs84ToGcj02(fix.latitude, fix.longitude)
        until { stub.lastHeartbeat?.get("lat")?.asDouble == gcj.lat }
        assertEquals(gcj.lng, stub.lastHeartbeat!!.get("lng").asDouble, 1e-9)
        assertEquals("busy", stub.lastHeartbeat!!.get("status").asString)
        until { stub.uploadCounts(orderNo)["photo"] == 1 }

        assertEquals(LocationService::class.java.name, goOffline(switch).component?.className)
        service.destroy()
        assertFalse(ServiceLocator.locationTracker.isListening())
    }

    @Test
    fun gcj02ShiftsOnlyInsideChinaAndNoFixIsInvalid() {
        assertEquals(GeoPoint(48.8566, 2.3522), CoordTransform.wgs84ToGcj02(48.8566, 2.3522))
        val wuhan = GeoPoint(30.5928, 114.3055)
        val shift = CoordTransform.distanceMeters(wuhan, CoordTransform.wgs84ToGcj02(wuhan.lat, wuhan.lng))
        assertTrue("shift $shift m", shift in 100.0..1000.0)
        assertFalse(CoordTransform.wgs84ToGcj02(0.0, 0.0).isValid)
    }
}
