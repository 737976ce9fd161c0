/*
 * Returned from a DisposableEffect so that leaving the composition cancels the recorder, even when
 * neither stop nor cancel was pressed.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.DisposableEffectResult
import com.almerex.rescue.technician.util.AudioRecorder

class VoiceRecordDisposable(
    private val recorder: AudioRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        recorder.cancel()
    }
}
