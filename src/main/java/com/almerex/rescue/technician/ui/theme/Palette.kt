package com.almerex.rescue.technician.ui.theme

/**
 * The lower-case names that some screens import; each refers to the colour in Theme.kt (a separate
 * file, so the two spellings get separate JVM classes).
 */
val brandOrange = BrandOrange
val brandOrangeSoft = PrimaryTint
val dangerRed = DangerRed
val dividerColor = DividerColor
val successGreen = SuccessGreen
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textTertiary = TextTertiary
val warningAmber = WarningAmber
val primary = BrandOrange
val primaryTint = PrimaryTint
val borderStrong = BorderStrong
