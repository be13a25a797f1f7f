/*
 * Provides Compose building blocks for a neon-styled screen: a painted aurora backdrop, an
 * animated line-art logo, a status pill, a glass card container and a bottom tab bar. The logo
 * composable owns one infinite transition whose two animated floats feed three stacked Canvas
 * layers. Each layer calls a private DrawScope helper that builds the letter paths in a fixed
 * viewBox space, scales them to the canvas and trims them with a dash effect to show partial
 * drawing. Colors and the pill shape come from the design package, and tab items come from the
 * NeonTab entries with their icon and title.
 */
package com.soltanex.neon

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.vpnr.design.cyan
import online.vpnr.design.ink
import online.vpnr.design.magenta
import online.vpnr.design.pill
import online.vpnr.design.surface1
import online.vpnr.design.surface2
import online.vpnr.design.textHint
import online.vpnr.design.violet
import online.vpnr.design.violet600

/** Static "aurora" background: dark fill with three soft radial gradients. */
@Composable
fun AuroraBackground(modifier: Modifier = Modifier) {
    // Drawing order matters: the opaque ink fill goes first, then each gradient rect paints over
    // it. Each gradient fades to transparent, so only the area inside its radius is tinted.
    Canvas(modifier = modifier.fillMaxSize()) {
        drawRect(ink)
        // Positions and radius scale with canvas size; on a 400px-wide canvas the center x is 72px
        // and the radius is 340px.
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(violet600.copy(alpha = 0.32f), Color.Transparent),
                center = Offset(size.width * 0.18f, size.height * 0.05f),
                radius = size.width * 0.85f,
            ),
        )
        // The center x sits at 1.02 of the width, just past the right edge, so only the left side
        // of this glow is visible.
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(cyan.copy(alpha = 0.16f), Color.Transparent),
                center = Offset(size.width * 1.02f, size.height * 0.62f),
                radius = size.width * 0.75f,
            ),
        )
        // The center sits slightly past the left edge near the bottom, giving a corner glow.
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(magenta.copy(alpha = 0.12f), Color.Transparent),
                center = Offset(size.width * -0.05f, size.height * 0.95f),
                radius = size.width * 0.7f,
            ),
        )
    }
}

// Letter paths are given in viewBox "54 134 470 264" coordinates and scaled to the canvas.

/** Line-art VPNR mark with a breathing gradient glow; while connecting the letters repeatedly draw on. */
@Composable
fun VpnrMark(height: Dp = 26.dp, connecting: Boolean = false, modifier: Modifier = Modifier) {
    // Width follows height by a fixed aspect ratio; the default 26dp height gives about 46.6dp of
    // width.
    val width = height * (470f / 262f)
    val grad = Brush.linearGradient(listOf(cyan, violet))
    // One transition drives both floats on the same frame clock. Their durations differ, so breath
    // and assemble drift in and out of phase.
    val transition = rememberInfiniteTransition(label = "hmark")
    // Oscillates between 0.82 and 1 and reverses each cycle; it is used as an alpha multiplier for
    // the gradient layers.
    val breath by transition.animateFloat(
        0.82f,
        1f,
        infiniteRepeatable(tween(1300, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "breath",
    )
    // Bottoms out at 0.06 rather than 0, so a short piece of each letter stays visible at the
    // lowest point of the draw-on cycle.
    val assemble by transition.animateFloat(
        0.06f,
        1f,
        infiniteRepeatable(tween(1350, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "assemble",
    )
    // When not connecting, progress is pinned to 1, so letters draw in full with no dash effect
    // even though assemble keeps animating.
    val progress = if (connecting) assemble else 1f
    // The three canvases are stacked in the Box, and each later one paints on top of the earlier
    // ones.
    Box(modifier = modifier.height(height).width(width)) {
        // glow layers behind the crisp mark
        Canvas(
            modifier = Modifier.fillMaxSize().blur(height * 0.18f, BlurredEdgeTreatment.Unbounded),
        ) {
            // Glow layer: a wider stroke at alpha between about 0.45 and 0.55, blurred with
            // Unbounded edges so the glow can spill past the canvas bounds.
            drawVpnrLetters(progress, brush = grad, strokePx = size.height * 0.17f, alpha = breath * 0.55f)
        }
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Mid layer: the crisp gradient stroke, breathing between 0.82 and 1 alpha.
            drawVpnrLetters(progress, brush = grad, strokePx = size.height * 0.14f, alpha = breath)
        }
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Core layer: a thin fixed-color stroke at full alpha that does not breathe, drawn
            // last so it sits on top.
            drawVpnrLetters(progress, color = Color(0xFFF2FFFF), strokePx = size.height * 0.055f)
        }
    }
}

/** Draws all four letters as one stroked path. */
private fun DrawScope.drawVpnrMonoline(
    brush: Brush? = null,
    color: Color = Color.White,
    strokePx: Float,
    alpha: Float = 1f,
) {
    val vbX = 54f
    val vbY = 134f
    val vbW = 470f
    val vbH = 264f
    val sx = size.width / vbW
    val sy = size.height / vbH
    fun px(x: Float) = (x - vbX) * sx
    fun py(y: Float) = (y - vbY) * sy

    val path = Path().apply {
        moveTo(px(78f), py(158f)); lineTo(px(138f), py(372f)); lineTo(px(198f), py(158f))
        moveTo(px(206f), py(372f)); lineTo(px(206f), py(158f))
        quadraticBezierTo(px(292f), py(156f), px(292f), py(211f))
        quadraticBezierTo(px(292f), py(266f), px(206f), py(266f))
        moveTo(px(312f), py(372f)); lineTo(px(312f), py(158f))
        lineTo(px(398f), py(372f)); lineTo(px(398f), py(158f))
        moveTo(px(410f), py(372f)); lineTo(px(410f), py(158f))
        quadraticBezierTo(px(496f), py(156f), px(496f), py(206f))
        quadraticBezierTo(px(496f), py(254f), px(416f), py(256f))
        lineTo(px(500f), py(372f))
    }
    val stroke = Stroke(strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    if (brush != null) drawPath(path, brush = brush, alpha = alpha, style = stroke)
    else drawPath(path, color = color, style = stroke)
}

/**
 * Builds each letter as its own path, so each can be measured and trimmed separately. All four
 * letters draw on together at the same fraction of their own length.
 */
private fun DrawScope.drawVpnrLetters(
    progress: Float,
    brush: Brush? = null,
    color: Color = Color.White,
    strokePx: Float,
    alpha: Float = 1f,
) {
    val vbX = 54f
    val vbY = 134f
    val vbW = 470f
    val vbH = 264f
    // X and Y scale independently, so the mark stretches if the canvas ratio differs from the
    // viewBox. On a 470px-wide canvas sx is 1 and px(78) is 24.
    val sx = size.width / vbW
    val sy = size.height / vbH
    fun px(x: Float) = (x - vbX) * sx
    fun py(y: Float) = (y - vbY) * sy

    // V
    val v = Path().apply {
        moveTo(px(78f), py(158f)); lineTo(px(138f), py(372f)); lineTo(px(198f), py(158f))
    }
    // P (stem + bowl)
    val p = Path().apply {
        // The stem runs bottom to top, then two curves form the bowl and return to the stem at y
        // 266.
        moveTo(px(206f), py(372f)); lineTo(px(206f), py(158f))
        quadraticBezierTo(px(292f), py(156f), px(292f), py(211f))
        quadraticBezierTo(px(292f), py(266f), px(206f), py(266f))
    }
    // N
    val n = Path().apply {
        moveTo(px(312f), py(372f)); lineTo(px(312f), py(158f))
        lineTo(px(398f), py(372f)); lineTo(px(398f), py(158f))
    }
    // R
    val r = Path().apply {
        moveTo(px(410f), py(372f)); lineTo(px(410f), py(158f))
        quadraticBezierTo(px(496f), py(156f), px(496f), py(206f))
        quadraticBezierTo(px(496f), py(254f), px(416f), py(256f))
        // The leg runs from the end of the bowl down to the bottom right.
        lineTo(px(500f), py(372f))
    }
    val letters = listOf(v, p, n, r)
    // Clamping keeps the dash phase between 0 and the path length.
    val pr = progress.coerceIn(0f, 1f)

    letters.forEach { letter ->
        val m = PathMeasure().apply { setPath(letter, false) }
        val len = m.length
        // The dash pattern is len on then len off, and the phase of len*(1-pr) shifts it. With len
        // 200 and pr 0.25 the phase is 150, so only the first 50px fall on the drawn dash. At pr 1
        // no effect is set, so the full path draws.
        val effect = if (pr >= 1f) null else {
            PathEffect.dashPathEffect(floatArrayOf(len, len), (len * (1f - pr)))
        }
        val stroke = Stroke(strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round, pathEffect = effect)
        if (brush != null) drawPath(letter, brush = brush, alpha = alpha, style = stroke)
        else drawPath(letter, color = color, alpha = alpha, style = stroke)
    }
}

/**
 * Shows a capsule with a dimmed ink fill, a border at 45% of the given color, and a glowing dot
 * before the text.
 */
@Composable
fun StatusPill(text: String, color: Color, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .clip(pill)
            .background(ink.copy(alpha = 0.55f))
            .border(1.dp, color.copy(alpha = 0.45f), pill)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // glow dot
        Box(Modifier.size(8.dp)) {
            // A blurred copy under the crisp dot makes the glow. Unbounded edges let the blur
            // extend past the 8dp box.
            Box(
                Modifier
                    .fillMaxSize()
                    .blur(4.dp, BlurredEdgeTreatment.Unbounded)
                    .background(color, CircleShape),
            )
            Box(Modifier.fillMaxSize().background(color, CircleShape))
        }
        Text(text, color = color, style = MaterialTheme.typography.titleMedium)
    }
}

/** Translucent glass container with a thin highlight border. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    corner: Dp = 20.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(corner)
    // Clipping comes before the background so the gradient fill and the content follow the rounded
    // shape. The border highlight fades from top to bottom, and padding is applied last so it
    // insets the content.
    Column(
        modifier = modifier
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(surface2.copy(alpha = 0.55f), surface1.copy(alpha = 0.78f)),
                ),
                shape,
            )
            .border(
                1.dp,
                Brush.verticalGradient(
                    listOf(Color.White.copy(alpha = 0.10f), Color.White.copy(alpha = 0.015f)),
                ),
                shape,
            )
            .padding(16.dp),
        content = content,
    )
}

/** Polished bottom navigation with neon-glowing active icon. */
@Composable
fun NeonBottomBar(current: NeonTab, onSelect: (NeonTab) -> Unit) {
    // Zero tonal elevation keeps Material3 from tinting the fixed background color.
    Surface(
        color = Color(0xF20D0918),
        tonalElevation = 0.dp,
    ) {
        // navigationBarsPadding comes before height, so the 64dp row sits above the system
        // navigation inset instead of being shrunk by it.
        Row(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().height(64.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Renders one item per enum entry, in declaration order.
            NeonTab.entries.forEach { tab ->
                val selected = tab == current
                val tint = if (selected) cyan else textHint
                // Passing this source with a null indication turns off the ripple while keeping
                // the item clickable.
                val src = remember { MutableInteractionSource() }
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .clickable(interactionSource = src, indication = null) { onSelect(tab) }
                        .padding(horizontal = 18.dp, vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box {
                        // The selected tab gets a blurred cyan copy of its icon underneath. Its
                        // contentDescription is null so accessibility reads the icon only once.
                        if (selected) {
                            Icon(
                                painter = painterResource(tab.icon),
                                contentDescription = null,
                                tint = cyan,
                                modifier = Modifier.size(24.dp).blur(8.dp, BlurredEdgeTreatment.Unbounded),
                            )
                        }
                        Icon(
                            painter = painterResource(tab.icon),
                            contentDescription = tab.title,
                            tint = tint,
                            modifier = Modifier.size(24.dp),
                        )
                    }
                    Spacer(Modifier.height(3.dp))
                    // The explicit fontSize overrides the size from labelSmall.
                    Text(tab.title, color = tint, style = MaterialTheme.typography.labelSmall, fontSize = 10.sp)
                }
            }
        }
    }
}
