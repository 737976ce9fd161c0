/*
 * Draws the signature on a canvas, including every finished stroke and the one still being
 * dragged. Each stroke is drawn as a rounded polyline in one dark color.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

internal class SignatureStrokeDrawer(
    private val strokes: MutableState<List<List<Offset>>>,
    private val current: MutableState<List<Offset>>,
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        // Adding the stroke that is still being drawn lets the signature appear live while the
        // finger is down.
        val all = strokes.value + listOf(current.value)
        for (stroke in all) {
            // A line needs at least two points, so a single tap or an empty current stroke draws
            // nothing.
            if (stroke.size < 2) continue
            val path =
                Path().apply {
                    moveTo(stroke.first().x, stroke.first().y)
                    for (p in stroke.drop(1)) lineTo(p.x, p.y)
                }
            canvas.drawPath(
                path = path,
                color = Color(0xFF1F2329),
                style = Stroke(width = with(canvas) { 3.dp.toPx() }, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}
