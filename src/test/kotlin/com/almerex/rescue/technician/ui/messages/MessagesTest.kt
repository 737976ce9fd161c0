/*
 * Exercises the messages screen and MessagesViewModel against TestBackend, with read marks kept in
 * ServiceLocator.messageReads. The init block signs in and clears the store before the activity
 * starts, so each test begins with nothing marked read. One test goes through the UI from the
 * bell, opens an order and comes back to mark all read. The other builds view models directly to
 * check that marks reach a fresh model and that the store caps its size.
 */
package com.almerex.rescue.technician.ui.messages

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.almerex.rescue.technician.MainActivity
import com.almerex.rescue.technician.TestBackend
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.data.local.MessageReadStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 消息页：从首页铃铛进入，未读数、点一条打开其订单并记为已读、全部已读；已读记录存在 MessageReadStore。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class MessagesTest {
    init {
        TestBackend.signIn()
        runBlocking { ServiceLocator.messageReads.clear() }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Both are getters, so each use reads the current ServiceLocator value instead of one captured
     * at construction.
     */
    private val repo get() = ServiceLocator.repository
    private val store get() = ServiceLocator.messageReads

    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** 等一个非界面的条件；每轮先让主线程把积压的回调跑完。 */
    private fun until(timeout: Long = 15_000, condition: () -> Boolean) =
        rule.waitUntil(timeout) { rule.waitForIdle(); condition() }

    @Test
    fun openAMessageOfAnOrderThenMarkAllRead() {
        val no = TestBackend.stub.dispatchNewOrder()
        // The new order's message id is taken straight from the repository so the store can later
        // be checked for it.
        val id = runBlocking { repo.messages().getOrThrow().items.first { it.orderNo == no }.id }
        waitText("首页")
        rule.onNodeWithContentDescription("消息").performClick()
        waitText("条未读）", substring = true)

        // Tapping the order link of a message must open that order's detail and mark the message
        // read.
        rule.onNodeWithText("订单 $no ›").performClick()
        waitText("执行：", substring = true)
        assertTrue(id in runBlocking { store.readIds() })

        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitText("全部已读")
        rule.onNodeWithText("全部已读").performClick()
        // After 「全部已读」, every id the repository lists must be in the store.
        waitText("消息")
        val all = runBlocking { repo.messages().getOrThrow().items.map { it.id } }
        assertTrue(runBlocking { store.readIds() }.containsAll(all))
    }

    @Test
    fun readMarksReachANewViewModelAndTheStoreKeepsTheNewest() {
        val first = MessagesViewModel(repo, store).apply { load() }
        // load() resumes on the main thread, so until's waitForIdle each round is what lets the
        // list fill.
        until { first.messages.isNotEmpty() }
        val m = first.messages.first()
        first.markRead(m.id)
        until { m.id in runBlocking { store.readIds() } }

        // 重启后新的 ViewModel 从存储读回已读标记。
        val second = MessagesViewModel(repo, store).apply { load() }
        // Waiting for !loading as well as a non-empty list makes sure the read marks have been
        // read back too, not just the messages.
        until { second.messages.isNotEmpty() && !second.loading }
        assertTrue(m.id in second.readIds)
        // Equal unread counts show the new model rebuilt the same read set from storage.
        assertEquals(first.unreadCount, second.unreadCount)

        // 上限 400：超出时丢最旧的（这里是 m），空白 id 不记。
        runBlocking {
            // m is the only id stored so far, so adding MAX_IDS fresh ids makes MAX_IDS + 1 valid
            // entries, and the cap drops exactly the oldest, m. The blank " " is not stored.
            store.markRead((1..MessageReadStore.MAX_IDS).map { "x$it" } + " ")
            val ids = store.readIds()
            assertEquals(MessageReadStore.MAX_IDS, ids.size)
            assertTrue("x1" in ids && "x${MessageReadStore.MAX_IDS}" in ids)
            assertFalse(m.id in ids || " " in ids)
        }
    }
}
