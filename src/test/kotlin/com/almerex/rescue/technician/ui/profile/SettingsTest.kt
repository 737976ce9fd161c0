/*
 * Tests the 「我的」 tab through MainActivity: its settings rows, logout, and the profile stats. init
 * signs in before the rule launches the activity. openTab opens the tab and then drains every
 * activity started so far, so each opened() call returns an intent started by the row just tapped.
 * Results are read from UpdatePrefs, ServiceLocator, OrderPushClient and the shadow application's
 * started and stopped services.
 */
package com.almerex.rescue.technician.ui.profile

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.almerex.rescue.technician.BuildConfig
import com.almerex.rescue.technician.MainActivity
import com.almerex.rescue.technician.TestBackend
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.data.push.OrderPushClient
import com.almerex.rescue.technician.location.LocationService
import com.almerex.rescue.technician.update.UpdatePrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class SettingsTest {
    init {
        TestBackend.signIn()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Matches by substring, so a label inside a longer text also counts.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun openTab() {
        rule.waitUntil(15_000) { shown("我的") }
        rule.onNodeWithText("我的").performClick()
        rule.waitUntil(5_000) { shown("ICP 备案") }
        // Drops what the home page launched before (e.g. the location permission request).
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    /**
     * Each call consumes one intent from the shadow's queue, oldest first.
     */
    private fun opened(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun settingsRowsDoWhatTheySay() {
        openTab()
        assertTrue(shown("张建国") && shown(BuildConfig.BEIAN_NO) && shown("v0.9.15-debug"))

        // The update switch is the only toggleable node here; each click flips
        // UpdatePrefs.isEnabled.
        val switch = rule.onNode(isToggleable())
        switch.performClick()
        assertFalse(UpdatePrefs.isEnabled(app))
        switch.performClick()
        assertTrue(UpdatePrefs.isEnabled(app))

        rule.onNodeWithText("应用权限与通知").performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened().action)
        rule.onNodeWithText("下载页").performClick()
        assertEquals(Uri.parse(BuildConfig.DOWNLOAD_PAGE_URL), opened().data)
        rule.onNodeWithText("ICP 备案").performClick()
        assertEquals(Uri.parse("https://beian.miit.gov.cn/"), opened().data)

        // 服务须知只在应用内显示。
        rule.onNodeWithText("服务须知").performClick()
        // Tapping 服务须知 starts no activity; its text shows in-app and 关闭 hides it again.
        rule.waitUntil(5_000) { shown("本应用供救援服务商的技师") }
        rule.onNodeWithText("关闭").performClick()
        rule.waitUntil(5_000) { !shown("本应用供救援服务商的技师") }

        // 隐私政策先交给浏览器；没有能打开链接的应用时在应用内显示。
        rule.onNodeWithText("隐私政策").performClick()
        assertEquals(Uri.parse(BuildConfig.PRIVACY_URL), opened().data)
        assertFalse(shown("我们收集哪些信息"))
        // With checkActivities(true), Robolectric makes startActivity fail when no activity
        // resolves the intent, so the second tap falls back to the in-app view. finally turns the
        // check off even if the wait times out.
        shadowOf(app).checkActivities(true)
        try {
            rule.onNodeWithText("隐私政策").performClick()
            rule.waitUntil(5_000) { shown("我们收集哪些信息") }
        } finally {
            shadowOf(app).checkActivities(false)
        }
        rule.onNodeWithText("关闭").performClick()

        rule.onNodeWithText("消息").performClick()
        rule.waitUntil(5_000) { !shown("ICP 备案") && shown("消息") }
    }

    @Test
    fun logoutAfterConfirmReturnsToLoginWithEverythingCleared() {
        // A read mark is stored first, so that logout's clearing of the store can be checked.
        runBlocking { ServiceLocator.messageReads.markRead(listOf("m-read")) }
        openTab()
        // The wait for the push connection makes the later disconnected check meaningful.
        rule.waitUntil(10_000) { OrderPushClient.connected }

        // 切换账号：取消时什么都不变。
        rule.onNodeWithText("切换账号").performClick()
        // Cancelling 切换账号 must leave the session signed in.
        rule.onNodeWithText("取消").performClick()
        assertTrue(ServiceLocator.session.isLoggedIn())

        rule.onNodeWithText("退出登录").performClick()
        rule.onNodeWithText("确定退出").performClick()
        rule.waitUntil(10_000) { shown("技师登录") }
        assertFalse(ServiceLocator.session.isLoggedIn())
        assertFalse(OrderPushClient.connected)
        assertTrue(runBlocking { ServiceLocator.messageReads.readIds() }.isEmpty())
        // Logout must also stop LocationService, seen as the next stopped service.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun profileShowsTechnicianStatsOfThePickedPeriodAndRecentEvents() {
        openTab()
        rule.onNodeWithText("个人资料 ›").performClick()
        rule.waitUntil(10_000) { shown("高级技师") && shown("总单量") }

        val repo = ServiceLocator.repository
        // The month stats are fetched from the repository to build the expected text for the 「近 30
        // 天」 choice.
        val month = runBlocking { repo.myStats("month") }.getOrThrow()
        rule.onNodeWithText("近 30 天").performClick()
        rule.waitUntil(10_000) { shown("${month.ordersTotal} 单（平台 ${month.platformOrders} · 手工 ${month.manualOrders}）") }

        val latest = runBlocking { repo.myWorkEvents(20) }.getOrThrow().items.firstOrNull()
        // With no work events, the empty text is expected; otherwise the latest event's order is
        // expected.
        assertTrue(if (latest == null) shown("暂无作业记录") else shown("订单 ${latest.orderNo}"))
    }
}
