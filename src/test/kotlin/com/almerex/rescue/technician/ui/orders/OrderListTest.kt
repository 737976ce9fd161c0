/*
 * Tests the 「订单」 tab through MainActivity. init signs in before the rule launches the activity.
 * The test dispatches one active order and delays the active-list response to check that a late
 * reply does not land in the 「已完成」 tab. It then checks the coordinates in the navigation intent,
 * and that tapping the card opens the detail.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.almerex.rescue.technician.MainActivity
import com.almerex.rescue.technician.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** 订单页（AppRoot 的「订单」Tab）：进行中 / 已完成两个 Tab、卡片、导航到救援地点、打开订单。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class OrderListTest {
    init {
        TestBackend.signIn()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun tabsListOrdersNavigateAndOpenOne() {
        val no = TestBackend.stub.dispatchNewOrder()
        val site = TestBackend.stub.order(no)!!
        waitText("首页")
        // 「进行中」的列表还没回来就切到「已完成」：它晚到也不占新 Tab，已完成的照样拉取。
        TestBackend.stub.holdMs = { if (it.queryParameter("status") == "active") 1_000 else 0 }
        rule.onNodeWithText("订单").performClick()
        rule.onNodeWithText("已完成").performClick()
        // RO1005 showing means the 「已完成」 list has arrived.
        waitText("RO1005")
        // The new order must be absent, so the late active reply did not fill this tab.
        assertEquals(0, rule.onAllNodesWithText(no).fetchSemanticsNodes().size)

        rule.onNodeWithText("进行中").performClick()
        waitText(no)
        // 卡片上的「导航」按坐标拉起地图 App。
        rule.onNode(hasText("🧭 导航") and hasAnyAncestor(hasText(no))).performClick()
        val nav = shadowOf(rule.activity).nextStartedActivity
        // The data must hold dlat and dlon equal to the order's location, formatted by Double's
        // toString.
        assertTrue(nav.dataString, nav.dataString!!.contains("dlat=${site["location_lat"].asDouble}&dlon=${site["location_lng"].asDouble}"))

        rule.onNodeWithText(no).performClick()
        // 详情页头部的「执行：…」只在订单详情出现。
        waitText("执行：", substring = true)
    }
}
