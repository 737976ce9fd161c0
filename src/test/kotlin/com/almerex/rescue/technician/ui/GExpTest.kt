package com.almerex.rescue.technician.ui

import com.almerex.rescue.technician.MainActivity
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.window.Dialog
import androidx.activity.compose.setContent
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class GExpTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun basicFieldInDialog() {
        rule.runOnUiThread { rule.activity.setContent { Dialog({}) { var v by remember { mutableStateOf("") }; Text("hi"); BasicTextField(v, { v = it }) } } }
        rule.onNodeWithText("hi").fetchSemanticsNode()
    }
    @Test fun outlinedFieldInDialog() {
        rule.runOnUiThread { rule.activity.setContent { Dialog({}) { var v by remember { mutableStateOf("") }; Text("hi"); OutlinedTextField(v, { v = it }) } } }
        rule.onNodeWithText("hi").fetchSemanticsNode()
    }
    @Test fun outlinedFieldNoDialog() {
        rule.runOnUiThread { rule.activity.setContent { var v by remember { mutableStateOf("") }; Text("hi"); OutlinedTextField(v, { v = it }) } }
        rule.onNodeWithText("hi").fetchSemanticsNode()
    }
}
