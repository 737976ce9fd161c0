/*
 * Checks that the map tab centres on the technician and places a marker on an active order's
 * rescue point. The init block signs in, dispatches an order, reads its coordinates and seeds a
 * last-known fix 0.01° west of them, all before the rule launches MainActivity. The test then
 * compares the marker's on-screen x with the window centre plus the Web Mercator pixel offset
 * between the converted fix and the site.
 */
package com.almerex.rescue.technician.ui.map

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.almerex.rescue.technician.MainActivity
import com.almerex.rescue.technician.TestBackend
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.location.CoordTransform
import com.almerex.rescue.technician.location.LocationTracker
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** 地图 Tab：以技师位置为中心，标出进行中订单的救援地点。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class MapTabTest {
    private val no: String
    private val site: Pair<Double, Double>
    /** 技师的定位（WGS-84）：救援点以西 0.01°。 */
    private val fix: Pair<Double, Double>

    init {
        TestBackend.signIn()
        no = TestBackend.stub.dispatchNewOrder()
        val o = TestBackend.stub.order(no)!!
        site = o["location_lat"].asDouble to o["location_lng"].asDouble
        // Only the longitude differs from the site, so the expected offset is purely horizontal.
        fix = site.first to site.second - 0.01
        givenLastKnown(fix.first, fix.second)
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun mapTabCentresOnMeAndMarksActiveOrders() {
        rule.waitUntil(15_000) { rule.onAllNodesWithText("首页").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("地图").performClick()
        // The marker node is found by its content description, which carries the order number.
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription(no).fetchSemanticsNodes().isNotEmpty() }

        // 缩放 14 级、以「我」为中心：救援点标记在中线右侧，偏移按墨卡托横坐标换算（像素）。
        val me = CoordTransform.wgs84ToGcj02(fix.first, fix.second)
        // At zoom z the world is 256·2^z pixels wide. A 0.01° gap gives 0.01 / 360 · 256 · 16384 ≈
        // 116.5 px. The fix goes through wgs84ToGcj02 first, while the site coordinates are used
        // as the order stores them.
        val dx = (site.second - me.lng) / 360.0 * 256 * (1 shl 14)
        val pin = rule.onNodeWithContentDescription(no).fetchSemanticsNode().boundsInRoot
        val width = rule.activity.window.decorView.width
        // A 3-pixel tolerance allows for rounding of bounds and density.
        assertEquals(width / 2.0 + dx, pin.center.x.toDouble(), 3.0)
    }

    /** 授予定位权限并给系统一个最近位置（App 的 LocationTracker 所在的 Context 上）。 */
    private fun givenLastKnown(lat: Double, lng: Double) {
        // The private "manager" field is read reflectively, so the shadow seeds the same
        // LocationManager instance the tracker queries.
        val manager = LocationTracker::class.java.getDeclaredField("manager")
            .apply { isAccessible = true }.get(ServiceLocator.locationTracker) as LocationManager
        // Permissions are granted on both the test Application and ServiceLocator.context, so the
        // check passes on whichever of the two it runs against.
        listOf(ApplicationProvider.getApplicationContext<Application>(), ServiceLocator.context as Application).forEach {
            shadowOf(it).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // The fix is stamped with the current time and registered under GPS_PROVIDER.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
    }
}
