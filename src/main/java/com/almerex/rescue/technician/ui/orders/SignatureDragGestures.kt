/*
 * Builds the signature pad's drag handling from shared stroke state. The arguments fill the
 * onDragStart, onDragEnd, onDragCancel and onDrag slots of detectDragGestures by position, so
 * their order matters.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.signatureDragGestures(
    current: MutableState<List<Offset>>,
    strokes: MutableState<List<List<Offset>>>,
) = detectDragGestures(
    SignatureDragStart(current),
    SignatureDragEnd(
        current,
        strokes,
    ),
    SignatureDragCancel(
        current,
        strokes,
    ),
    SignatureDialogDragPoint(current),
)
