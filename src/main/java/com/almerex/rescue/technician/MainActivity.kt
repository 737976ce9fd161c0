/*
 * Hosts the single Compose screen. It restores the session before showing AppRoot and shows a
 * splash placeholder until then. It also routes order numbers from push intents, on cold start or
 * on a new intent, into AppRoot. Lifecycle callbacks report foreground visibility and drive the
 * update checks.
 */
package com.almerex.rescue.technician

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.almerex.rescue.technician.core.AppVisibility
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.data.push.OrderPushClient
import com.almerex.rescue.technician.data.push.PushNotifier
import com.almerex.rescue.technician.ui.AppRoot
import com.almerex.rescue.technician.ui.theme.AlmerexRescueTheme
import com.almerex.rescue.technician.update.UpdateController
import com.almerex.rescue.technician.update.UpdateDialog

class MainActivity : ComponentActivity() {
    /**
     * This is Compose state, so assigning a new order number recomposes AppRoot with it.
     */
    private var pendingOrderNo by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 冷启动时从推送 extras 取订单号
        pendingOrderNo = intent?.getStringExtra(PushNotifier.EXTRA_ORDER_NO)

        setContent {
            AlmerexRescueTheme {
                // 先恢复会话，完成后再渲染主内容并启动推送
                var sessionReady by remember { mutableStateOf(false) }
                // The Unit key runs this block once when it enters composition. Push starts only
                // for a logged-in session, and only after hydrate has finished.
                LaunchedEffect(Unit) {
                    ServiceLocator.session.hydrate()
                    if (ServiceLocator.session.isLoggedIn()) {
                        OrderPushClient.start()
                    }
                    sessionReady = true
                }
                if (sessionReady) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background,
                    ) {
                        // onPendingConsumed is the only place that sets pendingOrderNo back to
                        // null, so the same order is not delivered twice.
                        AppRoot(
                            pendingOrderNo = pendingOrderNo,
                            onPendingConsumed = { pendingOrderNo = null },
                        )
                    }
                    // 版本更新弹窗
                    UpdateDialog()
                } else {
                    SplashPlaceholder()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        AppVisibility.set(true)
    }

    /**
     * Visibility is cleared before super.onStop, which mirrors onStart, where it is set after
     * super.onStart.
     */
    override fun onStop() {
        AppVisibility.set(false)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        UpdateController.onAppResumed(this)
        // 回到前台时检查版本更新
        UpdateController.checkOnResume(this)
    }

    override fun onPause() {
        super.onPause()
        UpdateController.onAppPaused()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the latest intent. A missing or blank extra leaves
        // any pending order alone. For example, "" becomes null through ifBlank and is skipped.
        setIntent(intent)
        intent.getStringExtra(PushNotifier.EXTRA_ORDER_NO)?.ifBlank { null }?.let {
            pendingOrderNo = it
        }
    }
}
