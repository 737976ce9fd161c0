/*
 * Registers an Espresso idling resource around each test. On every idle check it walks all
 * attached windows, runs any pending measure or layout on their Compose roots, and then reports
 * idle. The resource itself therefore never holds up the wait.
 */
package com.almerex.rescue.technician.ui

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import org.junit.rules.ExternalResource
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric 下，带输入框的对话框窗口拿到焦点后，它的 Compose 根一直挂着一次待做的测量/布局
 * （测试框架的 requestLayout 也清不掉），测试于是永远等不到空闲。本规则在每轮空闲检查时替这些根
 * 补做测量/布局；只在测试里起作用，App 代码不受影响。用法：排在 compose 规则之前的 @Rule。
 */
class DialogLayoutFlush : ExternalResource() {
    private val resource = object : IdlingResource {
        override fun getName() = "DialogLayoutFlush"
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit

        @OptIn(ExperimentalComposeUiApi::class)
        override fun isIdleNow(): Boolean {
            // WindowManagerGlobal.mViews holds one root view per attached window, which is how
            // dialog windows are reached. toList copies it before walking.
            val views = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance")
                .let { ReflectionHelpers.getField<ArrayList<View>>(it, "mViews") }.toList()
            views.flatMap(::walk).filterIsInstance<ViewRootForTest>()
                .filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
            // Returns true on every check, and the callback registration is a no-op, so this
            // resource never blocks idleness.
            return true
        }
    }

    /**
     * Depth-first walk that lists each view before its descendants.
     */
    private fun walk(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())

    override fun before() { IdlingRegistry.getInstance().register(resource) }
    override fun after() { IdlingRegistry.getInstance().unregister(resource) }
}
