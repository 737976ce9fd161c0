package com.almerex.rescue.technician.update

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.espresso.Espresso
import com.almerex.rescue.technician.BuildConfig
import com.almerex.rescue.technician.MainActivity
import com.almerex.rescue.technician.TestBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class UpdateTest {
    companion object {
        // The launch's own resume check then finds nothing to offer.
        @BeforeClass @JvmStatic fun upToDate() { TestBackend.stub.latestVersionCode = BuildConfig.VERSION_CODE }
    }

    init {
        TestBackend.signIn()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = RuntimeEnvironment.getApplication()
    private val stub = TestBackend.stub

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits with the main looper running, where the controller's coroutines resume. */
    private fun until(condition: () -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Lets a second pass with the main looper running, long enough for a check on the stand-in to end. */
    private fun settle() = System.currentTimeMillis().let { t -> until { System.currentTimeMillis() - t > 1_000 } }

    private fun check(manual: Boolean) = rule.runOnUiThread { UpdateController.check(app, manual) }

    @After
    fun reset() {
        stub.latestForce = false
        stub.latestVersionCode = BuildConfig.VERSION_CODE
        stub.apkSize = 204_800
        UpdatePrefs.setEnabled(app, true)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        rule.runOnUiThread { UpdateController.dismiss() }
    }

    @Test
    fun newerVersionDownloadsWithProgressThenAsksForPermissionAndInstalls() {
        UpdatePrefs.setEnabled(app, false)
        stub.latestVersionCode = 47
        // Held and big enough that the download is still running when the dialog first redraws.
        stub.apkSize = 16 shl 20
        stub.holdMs = { if (it.encodedPath.startsWith("/download/")) 500 else 0 }
        val downloads = stub.apkDownloads
        rule.waitUntil(15_000) { shown("我的") }
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("检查更新").performClick()
        rule.waitUntil(10_000) { shown("发现新版本 v0.9.16") }

        rule.onNodeWithText("立即下载并安装").performClick()
        assertTrue(shown("正在下载…"))
        rule.waitUntil(30_000) { shown("前往开启权限") }
        assertEquals(downloads + 1, stub.apkDownloads)
        assertEquals((16 shl 20).toLong(), cachedApk(app)?.length())

        // No install permission yet: the settings page for it opens; coming back with it granted installs.
        while (shadowOf(app).nextStartedActivity != null) Unit
        rule.onNodeWithText("前往开启权限").performClick()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }

    @Test
    fun manualCheckWhenUpToDateSaysSo() {
        check(manual = true)
        until { UpdateController.state == UpdateState.UpToDate }
        assertEquals("已是最新版本 v0.9.15-debug", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dismissedVersionIsNotOfferedAgainExceptByHandAndBlockingUpdateStays() {
        UpdatePrefs.setEnabled(app, false)
        stub.latestVersionCode = 48
        check(manual = false)
        until { UpdateController.state is UpdateState.Available }
        rule.onNodeWithText("稍后再说").performClick()
        assertEquals(UpdateState.Idle, UpdateController.state)

        // UpToDate marks the state, so the next automatic check's silent result is seen.
        stub.latestVersionCode = BuildConfig.VERSION_CODE
        check(manual = true)
        until { UpdateController.state == UpdateState.UpToDate }
        stub.latestVersionCode = 48
        check(manual = false)
        until { UpdateController.state == UpdateState.Idle }
        check(manual = true)
        until { UpdateController.state is UpdateState.Available }
        rule.onNodeWithText("稍后再说").performClick()

        // A blocking update downloads even with auto-update off and its dialog can't be closed.
        stub.latestVersionCode = 49
        stub.latestForce = true
        check(manual = false)
        until { UpdateController.state is UpdateState.Ready }
        assertFalse(shown("稍后再说"))
        Espresso.pressBack()
        assertTrue(shown("前往开启权限"))

        // A background check that fails, or finds this version again, leaves the downloaded update as it is.
        val downloads = stub.apkDownloads
        stub.manifestDown = true
        check(manual = false)
        settle()
        assertTrue(shown("前往开启权限"))
        stub.manifestDown = false
        check(manual = false)
        settle()
        assertEquals(downloads, stub.apkDownloads)
        assertTrue(UpdateController.state is UpdateState.Ready)
    }
}
