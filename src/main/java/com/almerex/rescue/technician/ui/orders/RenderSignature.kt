package com.almerex.rescue.technician.ui.orders

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.toSize
import java.io.File

/**
 * 把签名笔画按画板尺寸画成白底 PNG，存进 cacheDir。笔迹由 [SignatureStrokeDrawer] 来画，和屏幕上一致。
 * 尺寸无效（画板还没量出）或写文件失败时返回 null。
 */
fun renderSignature(context: Context, strokes: List<List<Offset>>, size: IntSize): File? = runCatching {
    val image = ImageBitmap(size.width, size.height)
    val drawer = SignatureStrokeDrawer(mutableStateOf(strokes), mutableStateOf(emptyList()))
    CanvasDrawScope().draw(Density(context), LayoutDirection.Ltr, Canvas(image), size.toSize()) {
        drawRect(Color.White)
        drawer(this)
    }
    val file = File(context.cacheDir, "sign_${System.currentTimeMillis()}.png")
    file.outputStream().use { image.asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    file
}.getOrNull()
