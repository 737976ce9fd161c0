/*
 * Starts voice recording only when the RECORD_AUDIO permission is already granted. Otherwise it
 * asks for that permission through the given launcher.
 */
package com.almerex.rescue.technician.ui.orders

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat

internal class VoiceRecordPermissionAction(
    private val context: Context,
    private val startRecording: () -> Unit,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        val granted =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
        // Launching the permission request does not start recording here; the code that handles
        // the launcher's Boolean result decides what happens next.
        if (granted) startRecording() else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}
