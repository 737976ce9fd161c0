package com.almerex.rescue.technician.ui.orders

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.almerex.rescue.technician.ui.theme.brandOrange
import com.almerex.rescue.technician.ui.theme.dangerRed
import com.almerex.rescue.technician.ui.theme.textSecondary
import com.almerex.rescue.technician.util.AudioRecorder
import java.io.File
import kotlinx.coroutines.delay

/**
 * 现场录音弹窗：先要麦克风权限，「开始录音」→「停止并上传」把（文件, 秒数）交给 [onConfirm]；
 * 「取消」或弹窗被关掉时丢弃正在录的那段。
 */
@Composable
internal fun VoiceRecordDialog(onDismiss: () -> Unit, onConfirm: (File, Int) -> Unit) {
    val context = LocalContext.current
    val recorder = remember { AudioRecorder(context) }
    val recording = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    var seconds by remember { mutableIntStateOf(0) }
    DisposableEffect(recorder) { VoiceRecordDisposable(recorder) }
    val startRecording: () -> Unit = {
        errorText.value = null
        seconds = 0
        if (recorder.start()) recording.value = true else errorText.value = "麦克风不可用，请检查录音权限或稍后再试"
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else errorText.value = "没有录音权限，请在系统设置里允许后再录"
    }
    // 录音中每秒走一次计时，只用于显示；时长以 AudioRecorder.stop 的结果为准。
    LaunchedEffect(recording.value) {
        while (recording.value) {
            delay(1_000)
            seconds++
        }
    }
    Dialog(onDismissRequest = VoiceRecordCancelAction(recorder, onDismiss)) {
        Column(
            Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("现场录音", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(
                if (recording.value) "录音中 %02d:%02d".format(seconds / 60, seconds % 60) else "点「开始录音」，说完点「停止并上传」",
                color = if (recording.value) dangerRed else textSecondary, fontSize = 14.sp,
            )
            errorText.value?.let { Text(it, color = dangerRed, fontSize = 12.sp) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = VoiceRecordCancelAction(recorder, onDismiss)) { Text("取消") }
                if (recording.value) {
                    Button(
                        onClick = VoiceRecordStopAction(recorder, onConfirm, recording, errorText),
                        colors = ButtonDefaults.buttonColors(containerColor = dangerRed),
                        modifier = Modifier.weight(1f),
                    ) { Text("停止并上传") }
                } else {
                    Button(
                        onClick = VoiceRecordPermissionAction(context, startRecording, permissionLauncher),
                        colors = ButtonDefaults.buttonColors(containerColor = brandOrange),
                        modifier = Modifier.weight(1f),
                    ) { Text("开始录音") }
                }
            }
        }
    }
}
