/*
 * Drives the login screen through MainActivity against TestBackend: a blank submit, then a wrong
 * password, then the right one. After each attempt it checks the text shown and
 * ServiceLocator.session. The init block runs before the rule launches the activity, so the app
 * starts signed out.
 */
package com.almerex.rescue.technician.ui.login

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.almerex.rescue.technician.MainActivity
import com.almerex.rescue.technician.TestBackend
import com.almerex.rescue.technician.core.ServiceLocator
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class LoginTest {
    /**
     * Reading TestBackend.stub evaluates it before signOut is called, and both happen before any
     * activity exists.
     */
    init {
        TestBackend.stub
        TestBackend.signOut()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun blankAndWrongPasswordAreReportedThenLoginOpensHome() {
        rule.waitUntil(10_000) { rule.onAllNodesWithText("登录").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("登录").performClick()
        // Submitting with both fields empty must show the missing-account prompt rather than call
        // the backend.
        rule.onNodeWithText("请输入账号").assertIsDisplayed()

        // fields[0] is used as the account field and fields[1] as the password field, by their
        // order in the semantics tree. The same node handles are reused for the second attempt.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("tech01")
        fields[1].performTextInput("wrong")
        rule.onNodeWithText("登录").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("用户名或密码错误").fetchSemanticsNodes().isNotEmpty() }
        // A wrong password must leave the session signed out even though the error text is already
        // showing.
        assertFalse(ServiceLocator.session.isLoggedIn())

        fields[1].performTextClearance()
        fields[1].performTextInput("123456")
        rule.onNodeWithText("登录").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("首页").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(ServiceLocator.session.isLoggedIn())
    }
}
