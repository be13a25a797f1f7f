/*
 * Draws the main connect button as a ring whose look follows the three-state VpnRingState passed
 * in, with a clickable hub in the middle that gives haptic feedback and then calls the caller's
 * onToggle. The composable does not change the state itself; it only renders the state it is given
 * and reports taps. One infinite transition drives a continuous spin and an alpha pulse. A
 * spring-driven press scale is shared by the glow, the ring canvas and the hub, so all three
 * shrink together while the hub is held. PowerGlyph stacks a blurred copy of the power-symbol
 * canvas under a sharp one to make a glow.
 */
package com.soltanex.neon

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.vpnr.design.Motion
import online.vpnr.design.Space
import online.vpnr.design.VpnrBrush
import online.vpnr.design.cyan
import online.vpnr.design.surface3
import online.vpnr.design.textHint
import online.vpnr.design.textMute
import online.vpnr.design.violet
import online.vpnr.design.violet600

/**
 * Главная кнопка-кольцо — сердце приложения. Три состояния:
 * выключено (тусклое кольцо с акцентным штрихом),
 * подключение (вращающийся sweep 2.6с), включено (неоновое кольцо,
 * радиальное свечение и слабая «дыхательная» пульсация).
 * Нажатие просаживает кнопку весом и отпускает пружиной.
 */
@Composable
fun ConnectRing(
    state: VpnRingState,
    modifier: Modifier = Modifier,
    onToggle: () -> Unit,
) {
    val haptics = LocalHapticFeedback.current
    // Both infinite animations run in every state and only their use depends on state, so entering
    // Connecting picks up the spin at its current angle rather than at zero.
    val infinite = rememberInfiniteTransition(label = "ring")
    // Linear easing over 2600 ms gives a constant speed of about 138 degrees per second. The
    // canvas uses this angle only in Connecting and On.
    val angle by infinite.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(2600, easing = LinearEasing)),
        label = "spin"
    )
    // Reverse mode takes the alpha from 0.35 to 0.6 and back, 1800 ms each way, so one full breath
    // lasts 3.6 s. Only the On glow reads this value.
    val pulse by infinite.animateFloat(
        initialValue = 0.35f, targetValue = 0.6f,
        animationSpec = infiniteRepeatable(tween(1800, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "pulse"
    )
    // The animated accent is read only by the glow behind the ring. The canvas and the hub use
    // their own fixed colors.
    val accent = animateColorAsState(
        targetValue = when (state) {
            VpnRingState.Off -> Color(0xFF2A3040)
            VpnRingState.Connecting -> violet
            VpnRingState.On -> cyan
        },
        animationSpec = Motion.colorSpring(), label = "accent"
    ).value
    val hubInteraction = remember { MutableInteractionSource() }
    // Pressed while a finger is down on the hub, so the press-down scale plays until release.
    val pressed by hubInteraction.collectIsPressedAsState()
    // Springs to 0.94 while the hub is pressed and back to 1 on release.
    val press by animateFloatAsState(
        if (pressed) 0.94f else 1f, Motion.pressSpring(), label = "press"
    )

    // Children are drawn in order (glow, then ring, then hub), so the hub sits on top and receives
    // the taps.
    Box(modifier = modifier.size(Space.ring), contentAlignment = Alignment.Center) {
        // Свечение за кольцом во включён-/подкл-состояниях
        if (state != VpnRingState.Off) {
            // The unbounded blur lets the glow spread past its 320.dp box instead of being clipped
            // at its edge. The centre alpha follows pulse in On and stays at 0.35 in Connecting,
            // fading radially to transparent.
            Box(
                modifier = Modifier
                    .size(320.dp)
                    .blur(48.dp, BlurredEdgeTreatment.Unbounded)
                    .scale(press)
                    .background(
                        Brush.radialGradient(
                            listOf(
                                accent.copy(alpha = if (state == VpnRingState.On) pulse else 0.35f),
                                Color.Transparent,
                            )
                        ),
                        CircleShape
                    )
            )
        }
        // Rotation wraps all the drawing. Off forces the angle to 0 so its accent gradient stays
        // still, while in Connecting and On the whole ring spins.
        Canvas(
            modifier = Modifier
                .size(Space.ring)
                .scale(press)
                .rotate(if (state == VpnRingState.Off) 0f else angle)
        ) {
            val stroke = Space.ringStroke.toPx()
            when (state) {
                VpnRingState.On -> {
                    val brush = Brush.sweepGradient(VpnrBrush.ringOn)
                    // A radius of minDimension / 2 minus half a stroke centres the stroke so its
                    // outer edge touches the canvas bounds. For example, a 200 px canvas with a 12
                    // px stroke gives a radius of 94, and the stroke spans 88 to 100.
                    drawCircle(
                        brush = brush, radius = size.minDimension / 2 - stroke / 2,
                        style = Stroke(width = stroke)
                    )
                }
                VpnRingState.Connecting -> {
                    // The 300-degree arc leaves a 60-degree gap and is inset by half a stroke on
                    // every side for the same fit. Its gradient fades to transparent toward the
                    // end, so with the rotation it reads as a chasing tail.
                    drawArc(
                        brush = Brush.sweepGradient(listOf(violet600, violet, Color.Transparent)),
                        startAngle = 0f, sweepAngle = 300f, useCenter = false,
                        topLeft = Offset(stroke / 2, stroke / 2),
                        size = Size(size.width - stroke, size.height - stroke),
                        style = Stroke(width = stroke, cap = StrokeCap.Round)
                    )
                }
                VpnRingState.Off -> {
                    // A dim full-width track under the accent stroke.
                    drawCircle(
                        color = Color(0xFF241A38),
                        radius = size.minDimension / 2 - stroke / 2,
                        style = Stroke(width = stroke)
                    )
                    // A half-width accent stroke on the same radius as the track. Its first and
                    // last colors match, so the sweep gradient has no visible seam at 0 degrees.
                    drawCircle(
                        brush = Brush.sweepGradient(
                            listOf(
                                violet600.copy(alpha = 0.5f), cyan.copy(alpha = 0.42f),
                                violet.copy(alpha = 0.42f), violet600.copy(alpha = 0.5f)
                            )
                        ),
                        radius = size.minDimension / 2 - stroke / 2,
                        style = Stroke(width = stroke * 0.5f)
                    )
                }
            }
        }
        // Центральная плашка-кнопка
        Column(
            modifier = Modifier
                .size(Space.ringHub)
                .scale(press)
                .clip(CircleShape)
                .background(Brush.radialGradient(listOf(surface3, Color(0xFF100A1E))))
                .clickable(
                    interactionSource = hubInteraction,
                    indication = null
                ) {
                    // No ripple is drawn because indication is null, so the shared press scale is
                    // the only visual feedback. The haptic fires before onToggle runs.
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    onToggle()
                },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The glyph is pale in Connecting and On and uses the hint color in Off. Only On adds
            // the blurred glow layer.
            PowerGlyph(
                color = if (state == VpnRingState.Off) textHint else Color(0xFFEAFBFF),
                glow = state == VpnRingState.On
            )
            Spacer(Modifier.height(10.dp))
            // The label is cyan only in On; Connecting and Off share the muted color.
            Text(
                text = when (state) {
                    VpnRingState.On -> "ПОДКЛЮЧЕНО"
                    VpnRingState.Connecting -> "ПОДКЛЮЧАЕМСЯ"
                    VpnRingState.Off -> "НАЖМИ"
                },
                color = if (state == VpnRingState.On) cyan else textMute,
                fontSize = 11.sp, letterSpacing = 2.5.sp,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

@Composable
private fun PowerGlyph(color: Color, glow: Boolean) {
    // Both canvases are 52.dp and aligned TopStart, so the blurred copy lies exactly under the
    // sharp one.
    Box(contentAlignment = Alignment.TopStart) {
        if (glow) {
            PowerGlyphCanvas(
                color = color,
                modifier = Modifier.size(52.dp).blur(9.dp, BlurredEdgeTreatment.Unbounded)
            )
        }
        PowerGlyphCanvas(color = color, modifier = Modifier.size(52.dp))
    }
}

@Composable
private fun PowerGlyphCanvas(color: Color, modifier: Modifier) {
    Canvas(modifier = modifier) {
        // The stroke is 10% of the smaller side. At 52.dp that gives a 5.2 dp stroke, and the arc
        // inset is 1.6 strokes, about 8.3 dp, so the rounded caps stay inside the canvas.
        val stroke = size.minDimension * 0.1f
        val pad = stroke * 1.6f
        // Angles start at 3 o'clock and run clockwise. Starting at -60 and sweeping 300 degrees
        // ends at 240, which leaves a 60-degree gap centred on the top of the circle.
        drawArc(
            color = color, startAngle = -60f, sweepAngle = 300f, useCenter = false,
            topLeft = Offset(pad, pad),
            size = Size(size.width - pad * 2, size.height - pad * 2),
            style = Stroke(width = stroke, cap = StrokeCap.Round)
        )
        // The vertical stem runs from 6% to 42% of the height along the centre line, passing
        // through the arc's top gap.
        drawLine(
            color = color,
            start = Offset(size.width / 2, size.height * 0.06f),
            end = Offset(size.width / 2, size.height * 0.42f),
            strokeWidth = stroke, cap = StrokeCap.Round
        )
    }
}
