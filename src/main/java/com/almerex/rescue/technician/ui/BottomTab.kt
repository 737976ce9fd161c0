package com.almerex.rescue.technician.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** 底部 Tab。 */
internal data class BottomTab(val route: String, val label: String, val icon: ImageVector)
