package com.almerex.rescue.technician.ui

import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.window.Dialog
import com.almerex.rescue.technician.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class GExpTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun basicFieldInDialog() {
        rule.mainClock.autoAdvance = false
        rule.runOnUiThread { rule.activity.setContent { Dialog({}) { var v by remember { mutableStateOf("") }; Text("hi"); BasicTextField(v, { v = it }) } } }
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); rule.mainClock.advanceTimeByFrame() }
        val views = org.robolectric.util.ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance")
            .let { org.robolectric.util.ReflectionHelpers.getField<ArrayList<View>>(it, "mViews") }
        fun dump(v: View, d: Int) {
            println("  ".repeat(d) + v.javaClass.simpleName + " layoutReq=" + v.isLayoutRequested + " focused=" + v.isFocused + " wfocus=" + v.hasWindowFocus())
            if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), d + 1)
        }
        views.forEach { dump(it, 0) }
        val h = androidx.compose.runtime.snapshots.Snapshot.registerApplyObserver { changed, _ -> println("APPLY " + changed.map { it.javaClass.name + ":" + runCatching { it.toString().take(120) }.getOrNull() }) }
        val gh = androidx.compose.runtime.snapshots.Snapshot.registerGlobalWriteObserver { println("WRITE " + it.javaClass.name + ":" + it.toString().take(120)) }
        repeat(5) { println("FRAME"); shadowOf(Looper.getMainLooper()).idle(); rule.mainClock.advanceTimeByFrame() }
        h.dispose(); gh.dispose()
        println("idle? " + rule.runCatching { rule.mainClock.advanceTimeByFrame(); true })
        rule.onNodeWithText("hi").fetchSemanticsNode()
        println("FETCHED")
    }
}
