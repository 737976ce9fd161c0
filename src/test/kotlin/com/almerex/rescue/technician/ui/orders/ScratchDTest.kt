package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.activity.compose.setContent
import com.almerex.rescue.technician.MainActivity
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class ScratchDTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun run(scroll: Boolean, field: Boolean) {
        rule.runOnUiThread { rule.activity.setContent {
            val s = remember { mutableStateOf("") }
            AlertDialog(onDismissRequest = {}, title = { Text("T") },
                text = { Column(if (scroll) Modifier.verticalScroll(rememberScrollState()) else Modifier) {
                    Text("ITEM")
                    if (field) OutlinedTextField(s.value, { s.value = it })
                } },
                confirmButton = { TextButton({}) { Text("OK") } })
        } }
        rule.onNodeWithText("ITEM").performClick()
        rule.onNodeWithText("OK").performClick()
        println("SCRATCH ok scroll=$scroll field=$field")
    }
    @Test fun d_plainDialog() {
        rule.runOnUiThread { rule.activity.setContent {
            val s = remember { mutableStateOf("") }
            androidx.compose.ui.window.Dialog(onDismissRequest = {}, properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false)) {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text("ITEM")
                    OutlinedTextField(s.value, { s.value = it })
                    TextButton({}) { Text("OK") }
                }
            }
        } }
        rule.onNodeWithText("ITEM").performClick()
        rule.onNodeWithText("OK").performClick()
        println("SCRATCH ok plain")
    }
}
