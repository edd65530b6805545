package mx.syrora.checador.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * LUFT design tokens. `isDark` tells which tone set the colors belong to.
 */
data class LuftColors(
    val ok: Color,
    val warn: Color,
    val danger: Color,
    val accent: Color,
    val onAccent: Color,
    val accentSoft: Color,
    val accentBg: Color,
    val line: Color,
    val muted: Color,
    val glassTint: Color,
    val glassBorder: Color,
    val isDark: Boolean,
)
