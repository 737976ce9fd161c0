package com.almerex.rescue.technician.ui

import androidx.activity.compose.setContent
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.window.Dialog
import androidx.test.espresso.IdlingPolicies
import com.almerex.rescue.technician.MainActivity
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class GExpTest {
    @get:Rule(order = 0) val flush = DialogLayoutFlush()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun fieldInDialog() {
        IdlingPolicies.setMasterPolicyTimeout(8, TimeUnit.SECONDS)
        rule.runOnUiThread { rule.activity.setContent { Dialog({}) { var v by remember { mutableStateOf("") }; Text("hi"); BasicTextField(v, { v = it }) } } }
        rule.onNodeWithText("hi").fetchSemanticsNode()
        rule.onNode(hasSetTextAction()).performTextInput("abc")
        rule.onNodeWithText("abc").fetchSemanticsNode()
        println("FETCHED")
    }
}
