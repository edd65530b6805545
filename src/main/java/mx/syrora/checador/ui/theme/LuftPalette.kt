/*
 * Holds fixed Compose colors as constants on one object: a dark set, then a light set whose
 * entries mostly carry a Light prefix.
 */
package mx.syrora.checador.ui.theme

import androidx.compose.ui.graphics.Color

// LUFT design tokens: dark palette.
object LuftPalette {
    val Bg = Color(0xFF0C0F11)
    val Surface = Color(0xFF14191D)
    val Surface2 = Color(0xFF1A2127)
    val Line = Color(0xFF28323A)
    val Ink = Color(0xFFF2F5F6)
    val Muted = Color(0xFF9AA5AC)
    val Accent = Color(0xFFECF0F2)
    val AccentInk = Color(0xFF0B0E10)
    val AccentSoft = Color(0x40ECF0F2) // 25% alpha
    /**
     * Uses the same RGB as Accent and AccentSoft but a smaller alpha than AccentSoft, so it shows
     * more faintly over what lies beneath.
     */
    val AccentBg = Color(0x14ECF0F2)
    val Green = Color(0xFF5AD07F)
    val Amber = Color(0xFFF0B429)
    val Red = Color(0xFFEF6A5A)

    // Light palette.
    val LightBg = Color(0xFFF4F6F7)
    val LightSurface = Color(0xFFFFFFFF)
    val LightSurface2 = Color(0xFFEAEEF0)
    val LightLine = Color(0xFFD3DBDF)
    val LightInk = Color(0xFF0C0F11)
    val LightMuted = Color(0xFF5A666D)
    val AccentDeep = Color(0xFF2A343B)
}
