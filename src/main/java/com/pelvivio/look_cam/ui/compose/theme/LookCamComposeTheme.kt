package com.pelvivio.look_cam.ui.compose.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The app's palette; screens read it through [LookCamComposeColors]. */
@Immutable
class LookCamPalette(
    val themeBlue: Color,
    val themeBlueHighlight: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val divider: Color,
    val background: Color,
    val surface: Color,
    val surfaceContainerLowest: Color,
    val surfaceContainerLow: Color,
    val surfaceContainer: Color,
    val surfaceContainerHigh: Color,
    val error: Color,
)

private val LightPalette = LookCamPalette(
    themeBlue = Color(0xFF1E88E5),
    themeBlueHighlight = Color(0xFFE3F0FC),
    textPrimary = Color(0xFF1F2329),
    textSecondary = Color(0xFF646A73),
    textTertiary = Color(0xFF9AA0A8),
    divider = Color(0xFFE5E7EB),
    background = Color(0xFFF4F6FA),
    surface = Color(0xFFFFFFFF),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFF9FAFC),
    surfaceContainer = Color(0xFFFFFFFF),
    surfaceContainerHigh = Color(0xFFEEF1F5),
    error = Color(0xFFE53935),
)

private val DarkPalette = LookCamPalette(
    themeBlue = Color(0xFF64B5F6),
    themeBlueHighlight = Color(0xFF1C3247),
    textPrimary = Color(0xFFF2F3F5),
    textSecondary = Color(0xFFB4B8BF),
    textTertiary = Color(0xFF80858D),
    divider = Color(0xFF33363B),
    background = Color(0xFF121316),
    surface = Color(0xFF1C1D21),
    surfaceContainerLowest = Color(0xFF16171A),
    surfaceContainerLow = Color(0xFF1A1B1F),
    surfaceContainer = Color(0xFF222428),
    surfaceContainerHigh = Color(0xFF2B2D32),
    error = Color(0xFFEF5350),
)

private val LocalLookCamPalette = staticCompositionLocalOf { LightPalette }

/** The current palette's colours, read inside [LookCamComposeTheme]. */
object LookCamComposeColors {
    /** The brand blue, the same in light and dark (e.g. over the dark live preview). */
    val ThemeBlue = LightPalette.themeBlue

    /** The light palette's secondary text. */
    val TextSecondary = LightPalette.textSecondary

    val themeBlue: Color @Composable @ReadOnlyComposable get() = LocalLookCamPalette.current.themeBlue
    val themeBlueHighlight: Color @Composable @ReadOnlyComposable get() = LocalLookCamPalette.current.themeBlueHighlight
    val textPrimary: Color @Composable @ReadOnlyComposable get() = LocalLookCamPalette.current.textPrimary
    val textSecondary: Color @Composable @ReadOnlyComposable get() = LocalLookCamPalette.current.textSecondary
    val textTertiary: Color @Composable @ReadOnlyComposable get() = LocalLookCamPalette.current.textTertiary
    val divider: Color @Composable @ReadOnlyComposable get() = LocalLookCamPalette.current.divider
    val background: Color @Composable @ReadOnlyComposable get() = LocalLookCamPalette.current.background
    val surface: Color @Composable @ReadOnlyComposable get() = LocalLookCamPalette.current.surface
    val surfaceContainerLowest: Color @Composable @ReadOnlyComposable get() = LocalLookCamPalette.current.surfaceContainerLowest
    val surfaceContainerLow: Color @Composable @ReadOnlyComposable get() = LocalLookCamPalette.current.surfaceContainerLow
    val surfaceContainer: Color @Composable @ReadOnlyComposable get() = LocalLookCamPalette.current.surfaceContainer
    val surfaceContainerHigh: Color @Composable @ReadOnlyComposable get() = LocalLookCamPalette.current.surfaceContainerHigh
    val error: Color @Composable @ReadOnlyComposable get() = LocalLookCamPalette.current.error
}

@Composable
fun LookCamComposeTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val palette = if (darkTheme) DarkPalette else LightPalette
    val base = if (darkTheme) darkColorScheme() else lightColorScheme()
    val colorScheme = base.copy(
        primary = palette.themeBlue,
        background = palette.background,
        onBackground = palette.textPrimary,
        surface = palette.surface,
        onSurface = palette.textPrimary,
        onSurfaceVariant = palette.textSecondary,
        surfaceContainerLowest = palette.surfaceContainerLowest,
        surfaceContainerLow = palette.surfaceContainerLow,
        surfaceContainer = palette.surfaceContainer,
        surfaceContainerHigh = palette.surfaceContainerHigh,
        outlineVariant = palette.divider,
        error = palette.error,
    )
    CompositionLocalProvider(LocalLookCamPalette provides palette) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
