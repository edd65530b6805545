/*
 * Gives Compose UI a frosted glass look: the glass modifier clips to a shape, fills it with a
 * three-stop diagonal gradient of one tint at varying alpha, and draws a border on the same shape.
 * GlassSurface takes the fill and border colors from the current theme and wraps its content in a
 * Box that uses that modifier.
 */
package mx.syrora.checador.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The glass material: a translucent gradient fill of [tint] clipped to [shape],
 * plus a hairline [border].
 */
fun Modifier.glass(
    shape: Shape = RoundedCornerShape(18.dp),
    tint: Color,
    border: Color,
    borderWidth: Dp = 1.dp,
    alpha: Float = 0.62f,
): Modifier =
    this
        .clip(shape)
        .background(
            Brush.linearGradient(
                listOf(
                    tint.copy(alpha = (alpha + 0.10f).coerceAtMost(1f)),
                    tint.copy(alpha = alpha),
                    tint.copy(alpha = (alpha - 0.06f).coerceAtLeast(0f)),
                ),
            ),
            shape,
        ).border(borderWidth, border, shape)

/** A glass card: [glass] material + standard content padding. */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(18.dp),
    padding: PaddingValues = PaddingValues(16.dp),
    accent: Boolean = false,
    alpha: Float = 0.62f,
    content: @Composable () -> Unit,
) {
    // Read from the composition local, so the palette follows the enclosing theme.
    val colors = LocalLuftColors.current
    // accent changes only the border; the fill always uses glassTint.
    val borderTint = if (accent) colors.accentSoft else colors.glassBorder
    // Padding comes after glass, so it insets content inside the bordered area; alpha 0.62 gives
    // gradient stops 0.72, 0.62 and 0.56, with the outer stops clamped to 0–1.
    Box(
        modifier = modifier.glass(shape = shape, tint = colors.glassTint, border = borderTint, alpha = alpha).padding(padding),
        contentAlignment = Alignment.TopStart,
        content = { content() },
    )
}
