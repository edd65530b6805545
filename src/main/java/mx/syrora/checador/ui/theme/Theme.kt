/*
 * Builds the app's Compose theme from two fixed pairs, each a Material 3 color scheme with a
 * matching set of semantic LuftColors: one pair for dark mode and one for light. ChecadorTheme
 * picks a pair from darkTheme, which defaults to the system setting. It then recolors the hosting
 * window's system bars to the chosen background and provides the pair through LocalLuftColors and
 * MaterialTheme. Content reads Material roles from MaterialTheme.colorScheme and app roles from
 * LocalLuftColors.current, and draws on a Surface filled with the background. Composables outside
 * ChecadorTheme get the dark LuftColors as the local's default.
 */
package mx.syrora.checador.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// CompositionLocal para los colores semánticos de Luftzeit.
val LocalLuftColors = staticCompositionLocalOf { darkLuftColors }

/**
 * Dark semantic set. It is also LocalLuftColors' default, so reads without a provider return these
 * values. isDark lets consumers branch on the mode without querying the system again.
 */
private val darkLuftColors = LuftColors(
    ok = LuftPalette.Green,
    warn = LuftPalette.Amber,
    danger = LuftPalette.Red,
    accent = LuftPalette.Accent,
    onAccent = LuftPalette.AccentInk,
    accentSoft = LuftPalette.AccentSoft,
    accentBg = LuftPalette.AccentBg,
    line = LuftPalette.Line,
    muted = LuftPalette.Muted,
    glassTint = LuftPalette.Surface,
    glassBorder = Color(0x24FFFFFF),
    isDark = true
)

/**
 * Fills every field the dark set does. ok, warn and danger use the same literals as secondary,
 * tertiary and error in LuftLightScheme, so the semantic lookup and the Material role agree.
 */
private val lightLuftColors = LuftColors(
    ok = Color(0xFF2E9E57),
    warn = Color(0xFFB9820F),
    danger = Color(0xFFC94436),
    accent = LuftPalette.AccentDeep,
    onAccent = Color(0xFFFFFFFF),
    accentSoft = LuftPalette.AccentSoft,
    accentBg = Color(0x1A4F9E12),
    line = LuftPalette.LightLine,
    muted = LuftPalette.LightMuted,
    glassTint = LuftPalette.LightSurface,
    glassBorder = Color(0x1A0C0F11),
    isDark = false
)

/** Tipografía del tema: la de Material 3. */
val luftTypography = Typography()

// ColorScheme de Material 3 mapeado desde los tokens Luftzeit.
private val LuftDarkScheme = darkColorScheme(
    primary = LuftPalette.Accent,
    onPrimary = LuftPalette.AccentInk,
    primaryContainer = Color(0xFF232A30),
    onPrimaryContainer = LuftPalette.Ink,
    secondary = LuftPalette.Green,
    onSecondary = LuftPalette.AccentInk,
    secondaryContainer = Color(0xFF1B3325),
    onSecondaryContainer = LuftPalette.Green,
    tertiary = LuftPalette.Amber,
    onTertiary = LuftPalette.AccentInk,
    background = LuftPalette.Bg,
    onBackground = LuftPalette.Ink,
    surface = LuftPalette.Surface,
    onSurface = LuftPalette.Ink,
    surfaceVariant = LuftPalette.Surface2,
    onSurfaceVariant = LuftPalette.Muted,
    surfaceContainer = LuftPalette.Surface,
    surfaceContainerHigh = LuftPalette.Surface2,
    surfaceContainerHighest = Color(0xFF20272D),
    outline = LuftPalette.Line,
    outlineVariant = Color(0xFF1F282E),
    error = LuftPalette.Red,
    onError = Color(0xFF2A0B08),
    errorContainer = Color(0xFF3A1512),
    onErrorContainer = LuftPalette.Red,
    inverseSurface = LuftPalette.Ink,
    inverseOnSurface = LuftPalette.Bg,
    scrim = Color(0xCC060809)
)

/**
 * Sets fewer roles than the dark scheme. Roles left out here, such as surfaceContainer and scrim,
 * keep lightColorScheme's defaults.
 */
private val LuftLightScheme = lightColorScheme(
    primary = LuftPalette.AccentDeep,
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFE3E9EC),
    onPrimaryContainer = Color(0xFF232A30),
    secondary = Color(0xFF2E9E57),
    onSecondary = Color(0xFFFFFFFF),
    tertiary = Color(0xFFB9820F),
    onTertiary = Color(0xFFFFFFFF),
    background = LuftPalette.LightBg,
    onBackground = LuftPalette.LightInk,
    surface = LuftPalette.LightSurface,
    onSurface = LuftPalette.LightInk,
    surfaceVariant = LuftPalette.LightSurface2,
    onSurfaceVariant = LuftPalette.LightMuted,
    error = Color(0xFFC94436),
    onError = Color(0xFFFFFFFF),
    outline = LuftPalette.LightLine
)

/**
 * Tema Luftzeit. Material 3 con tokens de color semánticos
 * vía CompositionLocal.
 */
@Composable
fun ChecadorTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Both choices below follow the same flag, so Material roles and semantic tokens never come
    // from different modes.
    val colorScheme = if (darkTheme) LuftDarkScheme else LuftLightScheme
    val luftColors = if (darkTheme) darkLuftColors else lightLuftColors

    // The composable only reads the view here. It is used solely to reach the Activity window and
    // its insets controller.
    val view = LocalView.current
    // In edit mode, as in previews, there is no real Activity window, so window styling is
    // skipped.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar colors follow a change of
        // darkTheme.
        SideEffect {
            // The safe cast yields null when the context is not an Activity. The effect then
            // returns and leaves the window untouched.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            window.statusBarColor = colorScheme.background.toArgb()
            window.navigationBarColor = colorScheme.background.toArgb()
            val controller = WindowCompat.getInsetsController(window, view)
            // Picks the system-bar icon style from the background's brightness. A background with
            // luminance 0.9 gives true and dark icons. One near 0.05 gives false and light icons.
            val isLight = colorScheme.background.luminance() > 0.5f
            controller.isAppearanceLightStatusBars = isLight
            controller.isAppearanceLightNavigationBars = isLight
            // navigationBarDividerColor exists only from API 28 (P), hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.navigationBarDividerColor = colorScheme.outline.toArgb()
            }
        }
    }

    // The provider wraps MaterialTheme, so content can reach both the semantic colors and the
    // Material scheme.
    CompositionLocalProvider(LocalLuftColors provides luftColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = luftTypography,
            content = {
                Surface(
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Surface fills behind the content and sets a content color matching the
                    // background, so text drawn directly inside it contrasts with it.
                    content()
                }
            }
        )
    }
}
