/*
 * Robolectric UI tests that launch MainActivity signed in against TestBackend and drive the
 * vehicles tab by visible text. One test adds a record with a unique remark and then deletes it.
 * The other holds one vehicle's records response and checks that it never shows under the vehicle
 * opened next.
 */
package com.almerex.rescue.technician.ui.vehicles

import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.almerex.rescue.technician.MainActivity
import com.almerex.rescue.technician.TestBackend
import com.almerex.rescue.technician.ui.DialogLayoutFlush
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 车辆页（AppRoot 的「车辆」Tab）：车辆与提醒、点开一辆车看记录、新增一条记录、再删掉它。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class VehiclesTest {
    /**
     * This runs at construction, before JUnit applies the rules that launch MainActivity.
     */
    init {
        TestBackend.signIn()
    }

    /**
     * Order 0 makes this the outer rule, so it wraps the compose rule and the activity that rule
     * launches.
     */
    @get:Rule(order = 0) val flush = DialogLayoutFlush()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun vehicleRecordsAddAndDelete() {
        // The nanoTime suffix keeps the remark from matching any other record, so the waits and
        // the delete lookup below find only this one.
        val remark = "测试保养 ${System.nanoTime()}"
        waitText("首页")
        rule.onNodeWithText("车辆").performClick()
        waitText("到期提醒", substring = true)
        waitText("我的车辆（2）")

        rule.onNodeWithText("浙A·R3821").performClick()
        waitText("备注 更换机油三滤")
        // 服务端时间带毫秒和时区偏移，照样按北京时间显示。
        waitText("时间 10-18 09:30")
        rule.onNodeWithText("新增记录").performClick()

        // 默认类型「保养」要求里程。
        val fields = rule.onAllNodes(hasSetTextAction())
        // The indices follow the on-screen order of editable fields, and the third field is left
        // empty.
        fields[0].performTextInput("88000")
        fields[1].performTextInput("320")
        fields[3].performTextInput(remark)
        rule.onNodeWithText("提交").performClick()
        waitText("备注 $remark")

        // 新记录排在最前；列表若仍按原来的首条定位，它就在可见区上方，先滚到它再点。
        rule.onNode(hasContentDescription("删除") and hasParent(hasAnyChild(hasText("备注 $remark")))).performScrollTo().performClick()
        // onNodeWithText fails unless exactly one node has this text, and the icon clicked above
        // does not count because it is matched by content description.
        rule.onNodeWithText("删除").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("备注 $remark").fetchSemanticsNodes().isEmpty() }
        waitText("备注 更换机油三滤")
    }

    @Test
    fun lateRecordsOfTheVehicleLeftAreNotShownUnderTheNextOne() {
        // Only the records call for vehicle 501 is held, and for one second.
        TestBackend.stub.holdMs = { if (it.encodedPath.endsWith("/vehicles/501/records")) 1_000 else 0 }
        waitText("首页")
        rule.onNodeWithText("车辆").performClick()
        waitText("我的车辆（2）")
        rule.onNodeWithText("浙A·R3821").performClick()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("浙A·K5106").performScrollTo().performClick()
        waitText("备注 更换两条后轮")
        // 等第一辆车的记录晚到之后再看。
        val after = System.currentTimeMillis() + 2_500
        // 2.5 seconds is past the one-second hold set above, so the late response has been
        // answered before the checks below.
        rule.waitUntil(10_000) { System.currentTimeMillis() > after }
        waitText("备注 更换两条后轮")
        assertTrue(rule.onAllNodesWithText("备注 更换机油三滤").fetchSemanticsNodes().isEmpty())
    }
}
