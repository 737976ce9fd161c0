package com.almerex.rescue.technician.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 品牌与文字配色。 */
val BrandOrange = Color(0xFFF26B1D)
val BrandOrangeDark = Color(0xFFC2510F)
val DangerRed = Color(0xFFE53935)
val DividerColor = Color(0xFFEDEDED)
val TextPrimary = Color(0xFF1F2329)
val TextSecondary = Color(0xFF646A73)
val TextTertiary = Color(0xFF8F959E)
val WarningAmber = Color(0xFFFFA000)
val SuccessGreen = Color(0xFF2E7D32)
val PrimaryTint = Color(0xFFFFF1E8)
val BorderStrong = Color(0xFFC9CDD4)

private val LightScheme = lightColorScheme(
    primary = BrandOrange,
    onPrimary = Color.White,
    primaryContainer = PrimaryTint,
    onPrimaryContainer = BrandOrangeDark,
    secondary = BrandOrangeDark,
    onSecondary = Color.White,
    error = DangerRed,
    background = Color(0xFFF5F6F7),
    onBackground = TextPrimary,
    surface = Color.White,
    onSurface = TextPrimary,
    onSurfaceVariant = TextSecondary,
    outline = BorderStrong,
    outlineVariant = DividerColor,
)

@Composable
fun AlmerexRescueTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightScheme, content = content)
}
