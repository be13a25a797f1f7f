/*
 * Colours, a capsule shape, a monospace text style, spring specs, ring sizes and a sweep-gradient
 * stop list are shared as top-level values and objects. VpnrTheme maps the colours onto Material3
 * colour roles, so widgets that read MaterialTheme get them without naming the values.
 */
package online.vpnr.design

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The shared look of the phone and TV UIs: a dark base, accents that tell states apart, and text
// greys that step down in contrast from textHigh to textFaint.
val ink = Color(0xFF0B0814)
val surface1 = Color(0xFF161222)
val surface2 = Color(0xFF211B30)
val surface3 = Color(0xFF2D2540)
val outlineCol = Color(0xFF3A3150)
val outline2 = Color(0xFF4C4266)

val cyan = Color(0xFF22D3EE)
val violet = Color(0xFFA78BFA)
val violet600 = Color(0xFF7C3AED)
val magenta = Color(0xFFE879F9)
val orange = Color(0xFFFB923C)
val success = Color(0xFF4ADE80)

val textStrong = Color(0xFFFFFFFF)
val textHigh = Color(0xFFF1EEF8)
val textSub = Color(0xFFC9C3D9)
val textMute = Color(0xFFA9A2BC)
/**
 * An alias, not a new colour: textMuted and textMute are the same Color, so either name gives an
 * identical result.
 */
val textMuted = textMute
val textHint = Color(0xFF857E99)
val textFaint = Color(0xFF625C75)

/**
 * percent = 50 rounds each corner by half of the shorter side, so any width or height becomes a
 * capsule with fully round ends.
 */
val pill = RoundedCornerShape(percent = 50)

val monoSpeed = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp)

/**
 * Typography() with no arguments is Material3's default type scale; only colours are customised
 * here.
 */
val vpnrType = Typography()

object Motion {
    // Low stiffness makes colour changes settle slowly; pressSpring's medium-bouncy damping
    // overshoots slightly before it rests, which suits a press.
    fun colorSpring(): SpringSpec<Color> = spring(stiffness = Spring.StiffnessLow)
    fun pressSpring(): SpringSpec<Float> = spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessMedium)
}

object Space {
    val ring = 220.dp
    val ringStroke = 12.dp
    val ringHub = 140.dp
}

object VpnrBrush {
    // Colour stops for Brush.sweepGradient; the last repeats the first so the ring has no seam.
    val ringOn = listOf(cyan, violet, magenta, cyan)
}

@Composable
fun VpnrTheme(content: @Composable () -> Unit) {
    // Roles not passed keep darkColorScheme's defaults; background and surface text share
    // textHigh, and variant text uses the dimmer textMute.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = violet, secondary = cyan, tertiary = magenta, error = orange,
            background = ink, surface = surface1, surfaceVariant = surface2, outline = outlineCol,
            onBackground = textHigh, onSurface = textHigh, onSurfaceVariant = textMute,
        ),
        typography = vpnrType,
        content = content,
    )
}
