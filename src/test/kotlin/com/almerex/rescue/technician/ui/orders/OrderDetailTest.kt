/*
 * Drives the order detail screen end to end. Each test dispatches an order through TestBackend and
 * moves it to a stage through ServiceLocator.repository. It then opens MainActivity with the
 * push_order_no extra, clicks through the screen and reads the order's fields back from the stub.
 * The helpers cover the waiting: waitFor waits for text, click waits and then scrolls where it
 * can, and expectMessage holds the compose clock so a snackbar can be seen. field and waitField
 * read JSON fields that are present and not JSON null. The open scenario is closed before
 * reopening and after each test.
 */
package com.almerex.rescue.technician.ui.orders

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.almerex.rescue.technician.MainActivity
import com.almerex.rescue.technician.TestBackend
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.data.api.WorkEventRequest
import com.almerex.rescue.technician.ui.DialogLayoutFlush
import com.google.gson.JsonElement
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The order detail screen, opened through MainActivity with a pending order
 * number as a notification tap does, against the backend stand-in. Each test uses a fresh order.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class OrderDetailTest {
    /**
     * order = 0 makes DialogLayoutFlush the outer rule, wrapping the compose rule.
     */
    @get:Rule(order = 0) val flush = DialogLayoutFlush()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    /**
     * Kept so that open() can replace it and close() can shut it after the test.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    /** A fresh order for tech01, brought to its stage through the app's repository: events, "contact", "photo:key". */
    private fun order(branch: String, vararg steps: String): String {
        // Signing in on every call lets a test build a second order partway through.
        TestBackend.signIn()
        val no = TestBackend.stub.dispatchNewOrder("tech01", branch)
        val repo = ServiceLocator.repository
        // One temp file holding the three bytes 1, 2, 3 is uploaded for every "photo:" step.
        val jpg = File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        runBlocking {
            // Steps run in order. For example, order("onsite", "accept", "contact") reports
            // accept, then saves the contact note. getOrThrow stops at the first step the backend
            // refuses.
            steps.forEach { s ->
                when {
                    s == "contact" -> repo.saveContact(no, "电瓶亏电，车在路边，约30分钟到").getOrThrow()
                    s.startsWith("photo:") -> repo.uploadPhoto(no, jpg, photoKey = s.removePrefix("photo:")).getOrThrow()
                    else -> repo.reportEvent(no, WorkEventRequest(s)).getOrThrow()
                }
            }
        }
        return no
    }

    private fun open(no: String) {
        // The earlier activity is closed first, so only one detail screen is alive.
        scenario?.close()
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("push_order_no", no)
        scenario = ActivityScenario.launch(intent)
        // 「当前：」 appears once the detail has loaded.
        waitFor("当前：", substring = true)
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Clicks the text once it shows (a dialog's reason options come with the dictionaries, loaded apart
     * from the order), scrolling the detail page to it first where it lies in a scrolled column.
     */
    private fun click(text: String) = waitFor(text).let { rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick() }

    /** Runs [action] and waits for the snackbar [message], holding the clock so the snackbar stays up. */
    private fun expectMessage(message: String, action: () -> Unit) {
        // With autoAdvance off, the clock moves one frame per poll, so the snackbar's timeout
        // cannot run out while the test waits. finally restores it even when the wait times out.
        rule.mainClock.autoAdvance = false
        try {
            action()
            rule.waitUntil(15_000) {
                rule.mainClock.advanceTimeByFrame()
                rule.onAllNodesWithText(message, substring = true).fetchSemanticsNodes().isNotEmpty()
            }
        } finally {
            rule.mainClock.autoAdvance = true
        }
    }

    /**
     * Both a missing key and JSON null give null, so waitField's default check passes only once a
     * real value is stored.
     */
    private fun field(no: String, key: String): JsonElement? =
        TestBackend.stub.order(no)!!.get(key)?.takeUnless { it.isJsonNull }

    /**
     * For example, waitField(no, "work_node") { it.asString == "DEPART" } polls the stub until the
     * node reads DEPART.
     */
    private fun waitField(no: String, key: String, check: (JsonElement) -> Boolean = { true }) =
        rule.waitUntil(15_000) { field(no, key)?.let(check) == true }

    @Test
    fun detailShowsOrderCustomerVehicleAddressAndGate() {
        val no = order("onsite", "accept")
        open(no)
        val o = TestBackend.stub.order(no)!!
        // Each value is waited for separately: the order number, the status, the customer, plate
        // and address from the stub, and the two gate buttons of an accepted order.
        listOf(no, "已接单", o["customer_name"].asString, o["vehicle_plate"].asString, o["location_address"].asString,
            "先联系车主", "出发，赶往救援地").forEach { waitFor(it) }
    }

    @Test
    fun departThenArriveWithPlateConfirmedThenInspectionRefusedWithoutPhotos() {
        val no = order("onsite", "accept", "contact")
        open(no)
        click("出发，赶往救援地")
        waitField(no, "work_node") { it.asString == "DEPART" }
        waitFor("到达救援地")
        click("到达救援地")
        // Confirming the plate matches must both move the node to ARRIVE and set
        // plate_confirmed_at.
        click("一致，确认到达")
        waitField(no, "work_node") { it.asString == "ARRIVE" }
        assertNotNull(field(no, "plate_confirmed_at"))
        waitFor("开始施工")
        // No inspection photos were uploaded, so starting work is refused with a message naming
        // the plate photo, and the node stays ARRIVE.
        expectMessage("验车照还没拍齐：车牌照片") { click("开始施工") }
        assertEquals("ARRIVE", field(no, "work_node")!!.asString)
    }

    @Test
    fun departAsksForContactLogFirstThenEtaIsSaved() {
        val no = order("onsite", "accept")
        open(no)
        click("出发，赶往救援地")
        // With no contact log yet, departing opens a text dialog first. Saving it stores
        // contact_note but does not depart: the node stays ACCEPT.
        rule.onNode(hasSetTextAction()).performTextInput("电瓶亏电，车在路边，约30分钟到")
        click("确定")
        waitField(no, "contact_note")
        assertEquals("ACCEPT", field(no, "work_node")!!.asString)
        click("预计到达")
        // The entered 25 must come back as eta_minutes = 25 and as the on-screen ETA text.
        rule.onNode(hasSetTextAction()).performTextInput("25")
        click("确定")
        waitField(no, "eta_minutes") { it.asInt == 25 }
        waitFor("预计 25 分钟到达", substring = true)
    }

    @Test
    fun reportThenRejectWithReasonCodeAndEmptyRunEndsAnotherOrder() {
        val no = order("onsite", "accept")
        open(no)
        click("报备异常")
        // The reason is picked from the dictionary options, which click waits for.
        click("联系不上客户")
        click("确定")
        waitFor("异常报备：联系不上客户")
        click("拒单")
        click("距离太远")
        rule.onNode(hasSetTextAction()).performTextInput("距离太远，赶不过去")
        click("确定")
        // Rejecting returns the order to "pending" with the typed text as reject_reason. After
        // that, no clickable 「拒单」 is left.
        waitField(no, "status") { it.asString == "pending" }
        assertEquals("距离太远，赶不过去", field(no, "reject_reason")!!.asString)
        waitFor("已拒单：", substring = true)
        assertTrue(rule.onAllNodes(hasText("拒单") and hasClickAction()).fetchSemanticsNodes().isEmpty())

        // A second fresh order checks the empty-run path: 中途放空 with reason 客户取消 ends it with
        // work_node CANCEL.
        val other = order("onsite", "accept")
        open(other)
        click("放空")
        click("中途放空")
        click("客户取消")
        click("确定")
        waitField(other, "work_node") { it.asString == "CANCEL" }
        waitFor("订单已结束")
    }

    @Test
    fun surchargeSavedAndReadBackThenCompleteScreenSavesAllButRefusesMissingPhoto() {
        // The steps bring the order through inspection photos plate, dashboard and fault,
        // check_finish, a working photo and work. The completed-vehicle photo is left missing.
        val no = order("onsite", "accept", "contact", "depart", "arrive", "photo:plate", "photo:dashboard", "photo:fault",
            "check_finish", "photo:working", "work")
        open(no)
        click("附加费")
        click("停车费")
        // The amount field labelled 停车费 is cleared before typing 20, so any prefilled value is
        // replaced.
        rule.onNode(hasSetTextAction() and hasText("停车费")).apply { performTextClearance(); performTextInput("20") }
        click("确定")
        // The surcharge is saved as an item with code "parking" and amount 20.0, and shown as ¥20.
        waitField(no, "surcharge_items") { it.asJsonArray.any { i -> i.asJsonObject["code"].asString == "parking" && i.asJsonObject["amount"].asDouble == 20.0 } }
        waitFor("¥20")

        click("完工填报")
        rule.onNode(hasSetTextAction() and hasText("前往距离", substring = true)).performScrollTo().performTextInput("12")
        rule.onNode(hasSetTextAction() and hasText("实收金额")).performScrollTo().performTextInput("150")
        // Submitting is refused for the missing completion photo. The asserts below show the
        // mileage, amount and surcharge were saved anyway, and work_node reads WORK_FINISH.
        expectMessage("还有必传照片没拍：完工车辆照片") { click("提交完工") }
        assertEquals(12.0, field(no, "mileage_go")!!.asDouble, 0.0)
        assertEquals(150.0, field(no, "settle_amount")!!.asDouble, 0.0)
        assertEquals(20.0, field(no, "surcharge_amount")!!.asDouble, 0.0)
        assertEquals("WORK_FINISH", field(no, "work_node")!!.asString)
    }

    @Test
    fun eleOrderIsGeneratedAndItsPageOpened() {
        val no = order("onsite", "accept")
        open(no)
        click("电子工单")
        // Generating sets ele_order_no on the order, and the screen shows ELE-<order number>.
        waitField(no, "ele_order_no")
        waitFor("电子工单：ELE-$no", substring = true)
        // The page opens when the generate call returns; the code can show earlier, through the reload
        // that the backend's push for this order starts.
        val url = "${TestBackend.stub.baseUrl}ele-order/$no.html"
        val shadow = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        val opened = mutableListOf<String?>()
        // runCatching swallows the timeout so that the assertion below prints every data string
        // seen. Each round drains nextStartedActivity into opened until it returns null.
        runCatching { rule.waitUntil(10_000) { rule.waitForIdle(); generateSequence { shadow.nextStartedActivity }.mapTo(opened) { it.dataString }; url in opened } }
        assertTrue(opened.toString(), url in opened)
    }

    @Test
    fun destinationPickedBySearchIsSaved() {
        val no = order("tow", "accept")
        open(no)
        click("修改")
        // The first text field is taken as the search box.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("杭州东站")
        click("搜索")
        waitFor("上城区天城路1号")
        click("上城区天城路1号")
        click("确认")
        waitField(no, "destination_address") { it.asString == "上城区天城路1号" }
        waitFor("上城区天城路1号")
    }

    @Test
    fun destinationStoredAsZeroIsConfirmedAtTheMapCentre() {
        val no = order("tow", "accept")
        // The destination is stored with lat and lng both 0.0 before the screen opens.
        runBlocking { ServiceLocator.repository.updateDestination(no, "上城区石桥路288号", 0.0, 0.0).getOrThrow() }
        open(no)
        click("修改")
        click("确认")
        // 地图没动：存的 0 坐标不算数，回传的是地图中心（这里是救援地点）。
        waitField(no, "destination_lat") { it.asDouble != 0.0 }
        // With the map untouched, the returned destination must equal the rescue location to
        // within 1e-9.
        assertEquals(field(no, "location_lat")!!.asDouble, field(no, "destination_lat")!!.asDouble, 1e-9)
        assertEquals(field(no, "location_lng")!!.asDouble, field(no, "destination_lng")!!.asDouble, 1e-9)
    }
}
