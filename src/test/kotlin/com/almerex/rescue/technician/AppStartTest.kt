/*
 * Starts the app already signed in and waits for the home tab and an open push connection. It then
 * dumps every text the UI exposes and saves a screenshot. The text walk covers each semantics
 * root, so dialog windows are included.
 */
package com.almerex.rescue.technician

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.data.push.OrderPushClient
import com.almerex.rescue.technician.ui.DialogLayoutFlush
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start (README: `mvn -B test -Dtest=AppStartTest`): the backend stand-in, then AlmerexApp and
 * MainActivity under Robolectric with a logged-in session. Prints the texts on screen and saves a
 * screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppStartTest {
    /**
     * Signing in during construction runs before the rules launch the activity, so MainActivity
     * starts with a stored session.
     */
    init {
        TestBackend.signIn()
    }

    /**
     * The lower order makes this rule wrap the compose rule, so its idling resource is registered
     * before launch and removed after teardown.
     */
    @get:Rule(order = 0) val flush = DialogLayoutFlush()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun loggedInStartOpensHomeWithPush() {
        rule.waitUntil(15_000) { rule.onAllNodesWithText("首页").fetchSemanticsNodes().isNotEmpty() }
        // The home tab appearing does not mean the push socket is up, so this is polled
        // separately.
        rule.waitUntil(15_000) { OrderPushClient.connected }
        assertTrue(ServiceLocator.session.isLoggedIn())

        // The screen and each dialog window above it are separate roots.
        val texts = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
                .flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                .map { it.text }
                .toList()
        }
        // Texts are gathered level by level per root: each step replaces the level with all
        // children of the previous one, and the sequence ends when a level comes back empty.
        println("== on screen ==\n" + texts.joinToString("\n"))

        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's laid-out size and is filled by drawing the view on the
        // UI thread.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target").mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
