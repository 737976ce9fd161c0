/*
 * Commits the stroke in progress to the stroke list when a drag finishes, then clears it for the
 * next stroke.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * 单笔完成 → 收进 strokes 列表
 */
internal class SignatureDragEnd(
    private val currentState: MutableState<List<Offset>>,
    private val strokesState: MutableState<List<List<Offset>>>,
) : () -> Unit {
    override fun invoke() {
        // A stroke needs at least two points, so a touch that never moves adds nothing, while
        // three points become one new stroke.
        if (currentState.value.size > 1) strokesState.value = strokesState.value + listOf(currentState.value)
        currentState.value = emptyList()
    }
}
