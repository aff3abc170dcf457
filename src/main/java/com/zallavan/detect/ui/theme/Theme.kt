/*
 * Builds light and dark Material 3 color schemes from fixed palettes, and StackCountTheme applies
 * one of them with the app typography to its content. The darkTheme flag, which defaults to the
 * system setting, picks the scheme and also sets LocalInk3, so the quiet text color, which has no
 * slot in the scheme, follows the same choice.
 */
package com.zallavan.detect.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

private val Bg = Color(0xFFFAFAF9)
private val Surface = Color.White
private val Surface2 = Color(0xFFF5F5F4)   // secondary fill
private val Border = Color(0xFFE7E5E4)
private val Border2 = Color(0xFFD6D3D1)
private val Ink = Color(0xFF0A0A0A)        // primary text
private val Ink2 = Color(0xFF52525B)       // secondary text
/**
 * Also the default of LocalInk3, so reads outside StackCountTheme get the light value.
 */
internal val Ink3 = Color(0xFFA1A1AA)      // de-emphasized text
private val Accent = Color(0xFF2563EB)     // theme blue
private val AccentOn = Color.White
private val Ok = Color(0xFF16A34A)         // success
private val Warn = Color(0xFFCA8A04)
private val Err = Color(0xFFDC2626)        // danger

// Dark palette
private val BgDark = Color(0xFF0A0A0A)
private val SurfaceDark = Color(0xFF141414)
private val Surface2Dark = Color(0xFF1C1C1C)  // secondary fill
private val BorderDark = Color(0xFF262626)
private val InkDark = Color(0xFFFAFAFA)       // near-white primary
private val Ink2Dark = Color(0xFFA3A3A3)
private val Ink3Dark = Color(0xFF71717A)

/**
 * Slots not named here keep the Material 3 light defaults, and the scrim takes the page background
 * color.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Accent, onPrimary = AccentOn,
    background = Bg, onBackground = Ink,
    surface = Surface, onSurface = Ink,
    surfaceVariant = Surface2, onSurfaceVariant = Ink2,
    error = Err, outline = Border, outlineVariant = Border2,
    scrim = Bg,
)

/**
 * Both outline slots use BorderDark, so the dark scheme has a single border shade, while primary,
 * onPrimary and error match the light scheme.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Accent, onPrimary = AccentOn,
    background = BgDark, onBackground = InkDark,
    surface = SurfaceDark, onSurface = InkDark,
    surfaceVariant = Surface2Dark, onSurfaceVariant = Ink2Dark,
    error = Err, outline = BorderDark, outlineVariant = BorderDark,
    scrim = BgDark,
)

/** Quiet, de-emphasized text color — swaps for dark automatically via [StackCountTheme]. */
val LocalInk3: ProvidableCompositionLocal<Color> = staticCompositionLocalOf { Ink3 }

@Composable
fun StackCountTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // As a static local, a change of darkTheme recomposes all content below, not just the readers
    // of LocalInk3.
    CompositionLocalProvider(LocalInk3 provides if (darkTheme) Ink3Dark else Ink3) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            typography = StackCountTypography,
            content = content,
        )
    }
}
