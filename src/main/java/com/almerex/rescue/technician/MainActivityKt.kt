/*
 * Shows a full-screen progress indicator in the brand color, centered on the theme background.
 * MainActivity shows it while the session is still hydrating.
 */
package com.almerex.rescue.technician

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.almerex.rescue.technician.ui.theme.brandOrange

/** 启动占位：在会话恢复完成前显示 */
@Composable
internal fun SplashPlaceholder() {
    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        // No progress value is passed, so it spins until MainActivity replaces it with the main
        // content.
        CircularProgressIndicator(color = brandOrange)
    }
}
