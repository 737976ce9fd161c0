package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.almerex.rescue.technician.ui.theme.borderStrong
import com.almerex.rescue.technician.ui.theme.dangerRed
import com.almerex.rescue.technician.ui.theme.textTertiary
import java.io.File

/**
 * 签名板弹窗：手指在白板上写，「清除」重来，「确认」把笔画画成 PNG 交给 [onConfirm]（由调用方上传）。
 * 没写任何一笔时确认按钮不可点。
 */
@Composable
internal fun SignatureDialog(title: String, onDismiss: () -> Unit, onConfirm: (File) -> Unit) {
    val context = LocalContext.current
    val strokes = remember { mutableStateOf<List<List<Offset>>>(emptyList()) }
    val current = remember { mutableStateOf<List<Offset>>(emptyList()) }
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val errorText = remember { mutableStateOf<String?>(null) }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text("请在下方白框内签写姓名", color = textTertiary, fontSize = 12.sp)
            Canvas(
                Modifier.fillMaxWidth().height(220.dp)
                    .border(1.dp, borderStrong, RoundedCornerShape(10.dp))
                    .background(Color.White, RoundedCornerShape(10.dp))
                    .onSizeChanged(SignatureDialogCanvasSizeAction(canvasSize))
                    .pointerInput(Unit) { signatureDragGestures(current, strokes) },
                onDraw = SignatureStrokeDrawer(strokes, current),
            )
            errorText.value?.let { Text(it, color = dangerRed, fontSize = 12.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = SignatureClearAction(strokes, current, errorText)) { Text("清除") }
                TextButton(onClick = onDismiss) { Text("取消") }
                Button(
                    onClick = SignatureDialogConfirmAction(context, onConfirm, strokes, canvasSize, errorText),
                    enabled = strokes.value.isNotEmpty(),
                    modifier = Modifier.weight(1f),
                ) { Text("确认签名") }
            }
        }
    }
}
