package com.almerex.rescue.technician.ui

import android.view.View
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
import androidx.test.espresso.IdlingPolicies
import com.almerex.rescue.technician.MainActivity
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class GExpTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun views() = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance")
        .let { ReflectionHelpers.getField<ArrayList<View>>(it, "mViews") }

    private fun setup(focus: Boolean) {
        IdlingPolicies.setMasterPolicyTimeout(6, TimeUnit.SECONDS)
        rule.mainClock.autoAdvance = false
        rule.runOnUiThread { rule.activity.setContent { Dialog({}) { var v by remember { mutableStateOf("") }; Text("hi"); BasicTextField(v, { v = it }) } } }
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); rule.mainClock.advanceTimeByFrame() }
        if (focus) rule.runOnUiThread {
            val decor = views().last()
            println("giving focus to " + decor)
            decor.rootView.let { ReflectionHelpers.callInstanceMethod<Any>(it.parent, "windowFocusChanged", ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true)) }
        }
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); rule.mainClock.advanceTimeByFrame() }
        println("wfocus=" + views().map { it.hasWindowFocus() })
        rule.mainClock.autoAdvance = true
    }

    @Test fun a_noFocus() { setup(false); rule.onNodeWithText("hi").fetchSemanticsNode(); println("FETCHED nofocus") }
    @Test fun b_focus() { setup(true); rule.onNodeWithText("hi").fetchSemanticsNode(); println("FETCHED focus") }
}
