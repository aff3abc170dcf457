package com.zallavan.detect.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zallavan.detect.R

/** Geist for all text; Geist Mono for figures that should not jump as they change. */
private val Geist = FontFamily(Font(R.font.geist))
private val GeistMono = FontFamily(Font(R.font.geist_mono))

/** Material's default scale, every role set in [Geist]. */
val StackCountTypography: Typography = Typography().run {
    copy(
        displayLarge = displayLarge.copy(fontFamily = Geist),
        displayMedium = displayMedium.copy(fontFamily = Geist),
        displaySmall = displaySmall.copy(fontFamily = Geist),
        headlineLarge = headlineLarge.copy(fontFamily = Geist),
        headlineMedium = headlineMedium.copy(fontFamily = Geist),
        headlineSmall = headlineSmall.copy(fontFamily = Geist),
        titleLarge = titleLarge.copy(fontFamily = Geist),
        titleMedium = titleMedium.copy(fontFamily = Geist),
        titleSmall = titleSmall.copy(fontFamily = Geist),
        bodyLarge = bodyLarge.copy(fontFamily = Geist),
        bodyMedium = bodyMedium.copy(fontFamily = Geist),
        bodySmall = bodySmall.copy(fontFamily = Geist),
        labelLarge = labelLarge.copy(fontFamily = Geist),
        labelMedium = labelMedium.copy(fontFamily = Geist),
        labelSmall = labelSmall.copy(fontFamily = Geist),
    )
}

/** The small tracked caps over a field or a screen title; callers uppercase the text. */
val fieldLabel = TextStyle(fontFamily = Geist, fontWeight = FontWeight.SemiBold, fontSize = 11.sp, letterSpacing = 0.8.sp)

/** The tagline under the wordmark, also uppercased by the caller. */
val wordmarkSubtitle = TextStyle(fontFamily = Geist, fontWeight = FontWeight.Medium, fontSize = 10.sp, letterSpacing = 1.2.sp)

/** The micro-caption under a round camera control. */
val controlLabel = TextStyle(fontFamily = Geist, fontWeight = FontWeight.Medium, fontSize = 11.sp)

/** Counts and percentages, in mono so the digits keep their width; callers size it. */
val classCount = TextStyle(fontFamily = GeistMono, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
