/*
 * Cancels the recorder first, then closes the dialog through the dismiss callback.
 */
package com.almerex.rescue.technician.ui.orders

import com.almerex.rescue.technician.util.AudioRecorder

internal class VoiceRecordCancelAction(
    private val recorder: AudioRecorder,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        recorder.cancel()
        onDismiss()
    }
}
