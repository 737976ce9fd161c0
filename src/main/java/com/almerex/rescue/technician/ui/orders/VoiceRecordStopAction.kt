/*
 * Stops the recorder, then either passes the resulting file and number to the confirm callback or
 * shows a message asking for a new recording.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState
import com.almerex.rescue.technician.util.AudioRecorder
import java.io.File

internal class VoiceRecordStopAction(
    private val recorder: AudioRecorder,
    private val onConfirm: (File, Int) -> Unit,
    private val recording: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val out = recorder.stop()
        // The recording flag is cleared before the check, so the UI leaves the recording state
        // even when stop returns nothing.
        recording.value = false
        if (out != null) onConfirm(out.first, out.second) else errorText.value = "录音太短或没有录上，请重录一次"
    }
}
