/*
 * Launches MainActivity through ActivityScenario instead of a compose rule that starts it, so each
 * test chooses the launch intent. One path delivers the push_order_no extra at creation, another
 * through onNewIntent. A third checks that a status push refreshes the home count before polling
 * could. waitText polls the semantics tree until a node with the text exists, and the scenario
 * opened by a test is closed after it.
 */
package com.almerex.rescue.technician.ui

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.almerex.rescue.technician.MainActivity
import com.almerex.rescue.technician.TestBackend
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.data.push.OrderPushClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * 推送：order.status_changed 让首页即时刷新；点通知（extra `push_order_no`）打开该订单，
 * 冷启动与 onNewIntent 两条路。
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class PushTapTest {
    /**
     * An empty compose rule starts no activity; each test launches its own scenario.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private fun waitText(text: String, substring: Boolean = false, timeout: Long = 15_000) =
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Passing null builds a plain launch intent without the push extra.
     */
    private fun tapIntent(no: String?) = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        .apply { if (no != null) putExtra("push_order_no", no) }

    /**
     * The safe call skips closing when a test failed before launching anything.
     */
    @After fun closeScenario() { scenario?.close() }

    private var scenario: ActivityScenario<MainActivity>? = null

    @Test
    fun tapOnColdStartOpensTheOrder() {
        TestBackend.signIn()
        val no = TestBackend.stub.dispatchNewOrder()
        // The extra is present when the activity is first created, which exercises the cold-start
        // path.
        scenario = ActivityScenario.launch(tapIntent(no))
        waitText("执行：", substring = true)
        waitText(no)
    }

    @Test
    fun tapOnNewIntentOpensTheOrder() {
        TestBackend.signIn()
        val no = TestBackend.stub.dispatchNewOrder()
        scenario = ActivityScenario.launch<MainActivity>(tapIntent(null)).also { s ->
            waitText("首页")
            s.onActivity { a ->
                ReflectionHelpers.callInstanceMethod<Unit>(a, "onNewIntent", ClassParameter.from(Intent::class.java, tapIntent(no)))
            }
        }
        waitText("执行：", substring = true)
        waitText(no)
    }

    /** 用 tech02（订单少，首页计数不会被封顶）；推送连接换成这个账号的，结束后还原为 tech01。 */
    @Test
    fun statusPushRefreshesTheHomeList() {
        // Stopping first makes the push connection reopen under tech02 once it signs in.
        OrderPushClient.stop()
        TestBackend.signIn("tech02")
        try {
            // Baseline count from the backend's first page of 20 active orders, compared with the
            // home heading below.
            val before = runBlocking { ServiceLocator.repository.myOrders("active", 1, 20).getOrThrow().items.size }
            scenario = ActivityScenario.launch(tapIntent(null))
            waitText("进行中订单（$before）")
            // 等推送连上、首页首轮刷新（订单、资料、消息）走完：进行中的刷新会丢弃新的刷新请求。
            rule.waitUntil(15_000) { OrderPushClient.connected }
            // Ten idle-and-sleep rounds let the first home refresh finish; a refresh still running
            // would drop the one the push triggers.
            repeat(10) { rule.waitForIdle(); Thread.sleep(100) }
            val pushes = TestBackend.stub.pushesSent

            TestBackend.stub.dispatchNewOrder("tech02")
            // Confirms the stub actually sent a push before waiting on the screen.
            rule.waitUntil(5_000) { TestBackend.stub.pushesSent > pushes }
            // 轮询要 20 秒后才来，这里更早刷新只能是推送带来的。
            waitText("进行中订单（${before + 1}）", timeout = 8_000)
        } finally {
            // Restores a tech01 session and a closed push connection for the tests that follow,
            // even after a failure.
            OrderPushClient.stop()
            TestBackend.signIn()
        }
    }
}
