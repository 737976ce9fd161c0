package com.almerex.rescue.technician.ui.orders

import com.almerex.rescue.technician.util.AudioRecorder
import kotlin.jvm.internal.Lambda

internal class VoiceRecordCancelAction(
    private val recorder: AudioRecorder,
    private val onDismiss: () -> Unit,
) : Lambda<Unit>(0), () -> Unit {
    /**
     * Discards the recording without calling onConfirm, then dismisses.
     */
    override fun invoke() {
        recorder.cancel()
        onDismiss()
    }
}
