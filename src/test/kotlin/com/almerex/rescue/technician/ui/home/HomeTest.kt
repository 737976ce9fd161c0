/*
 * Drives the home screen with a tech01 session and one order dispatched before launch. It accepts
 * that order through the offer dialog, then rejects a second one with a typed reason, and checks
 * each step against the order stored by the stub. A second test builds a HomeViewModel directly to
 * check sorting, the cap and the blank-reason guard. Orders are recognised on screen by the plate
 * the stub holds.
 */
package com.almerex.rescue.technician.ui.home

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import com.almerex.rescue.technician.MainActivity
import com.almerex.rescue.technician.TestBackend
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.ui.DialogLayoutFlush
import com.almerex.rescue.technician.data.api.WorkEventRequest
import java.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** 首页：身份、派单弹窗接单一单、另一单填原因拒单；以及首页列表的排序、上限与拒单原因必填。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class HomeTest {
    /** 首页打开前派给 tech01 的一单：它是最新的待接单，首个弹出。 */
    private val first: String

    init {
        TestBackend.signIn()
        // Dispatching in init, before the rule launches the activity, makes this order exist on
        // the first home load.
        first = TestBackend.stub.dispatchNewOrder()
    }

    @get:Rule(order = 0) val flush = DialogLayoutFlush()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val stub get() = TestBackend.stub

    /**
     * !! fails the test at once if the stub holds no such order.
     */
    private fun plate(no: String) = stub.order(no)!!["vehicle_plate"].asString

    /** 等一个非界面的条件；每轮先让主线程把积压的回调跑完。 */
    private fun until(timeout: Long = 15_000, condition: () -> Boolean) =
        rule.waitUntil(timeout) { rule.waitForIdle(); condition() }

    /**
     * 等派单弹窗显示这一单（按车牌认）。首页一轮刷新没走完时，新来的刷新（推送、接单后的）会被丢掉，
     * 这一单就要等 20 秒一轮的保底轮询才弹出；Robolectric 的主线程时钟不会自己走，没弹出时每轮拨过一次轮询。
     */
    private fun waitOffer(no: String) = rule.waitUntil(25_000) {
        // Only matches inside a dialog count, so the same plate in the home list underneath does
        // not end the wait.
        val shown = rule.onAllNodes(hasText(plate(no), substring = true) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
        // idleFor advances the paused main-looper clock by 20 s, letting one fallback poll fire
        // per round in which the offer is still missing.
        if (!shown) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        shown
    }

    @Test
    fun offerAcceptedThenAnotherRejectedWithReason() {
        rule.waitUntil(15_000) { rule.onAllNodesWithText("张建国").fetchSemanticsNodes().isNotEmpty() }
        waitOffer(first)
        // The second order is dispatched while the first offer is open, so it can only be offered
        // after the accept.
        val second = stub.dispatchNewOrder()

        rule.onNodeWithText("接单").performClick()
        // Waits on the backend's recorded node, not the UI, to confirm the accept reached the
        // server.
        until { stub.order(first)!!["work_node"].asString == "ACCEPT" }
        waitOffer(second)

        rule.onNodeWithText("拒绝").performClick()
        // The confirm button stays disabled until a reason is typed.
        rule.onNodeWithText("确认拒绝").assertIsNotEnabled()
        // Targets the text field inside the dialog, not any input on the home screen.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("车辆故障，无法前往")
        rule.onNodeWithText("确认拒绝").performClick()
        // reject_reason may be JSON null before the reject, so takeIf turns that into a mismatch
        // instead of an exception.
        until { stub.order(second)!!["reject_reason"]?.takeIf { !it.isJsonNull }?.asString == "车辆故障，无法前往" }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(plate(second), substring = true) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun workInProgressComesFirstFiveAreShownAndABlankRejectIsRefused() {
        val repo = ServiceLocator.repository
        val accepted = stub.dispatchNewOrder()
        runBlocking { repo.reportEvent(accepted, WorkEventRequest("accept")).getOrThrow() }
        // Dispatches until at least six orders are active, so the capped home list has to hide
        // some.
        while (runBlocking { repo.myOrders("active", 1, 20).getOrThrow().items.size } < 6) stub.dispatchNewOrder()

        val vm = HomeViewModel(repo)
        // Waits for both the list load and the chosen offer, which come from separate requests.
        until { vm.activeOrders.size >= 6 && vm.offer != null }
        val order = vm.homeOrders.map { it.orderNo }
        // The accepted, in-progress order must sort ahead of the still-pending first order.
        assertTrue(order.indexOf(accepted) < order.indexOf(first))
        assertEquals(order.take(HomeViewModel.MAX_HOME_ORDERS), vm.homeOrdersCapped.map { it.orderNo })
        // Hidden count is what the cap leaves out: for example, 8 active orders with a cap of 5
        // gives 3.
        assertEquals(vm.activeOrders.size - HomeViewModel.MAX_HOME_ORDERS, vm.hiddenOrderCount)

        val offered = vm.offer!!.orderNo
        // A whitespace-only reason is refused locally: the notice is set and the same offer stays
        // open.
        vm.rejectOffer("  ")
        assertEquals("请说明拒单原因，调度要据此改派", vm.notice)
        assertEquals(offered, vm.offer?.orderNo)
        rule.waitForIdle()
        // A missing or null rejected_at shows that no reject reached the backend.
        assertTrue(stub.order(offered)!!["rejected_at"]?.isJsonNull ?: true)
        // 不挂在界面上的 ViewModel 没人清理：停掉它的轮询与推送监听，免得它留到后面的测试里刷新。
        vm.viewModelScope.cancel()
    }
}
