/*
 * Shows a full-screen splash that reveals the brand name from left to right over a pulsing glow,
 * then fades in one randomly chosen quote. A LaunchedEffect flips `shown` once, and that single
 * flag drives two tweens: `draw` becomes the clip fraction in SplashMark, and `textAlpha` fades
 * the quote column. An infinite transition runs the glow pulse on its own schedule. `onFinish` is
 * called on a tap anywhere and, unless `hold` is set, again after 2700 ms.
 */
package com.soltanex.neon

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.soltanex.AppBrand

import kotlinx.coroutines.delay

import online.vpnr.design.cyan
import online.vpnr.design.ink
import online.vpnr.design.textHint
import online.vpnr.design.textMute
import online.vpnr.design.violet
import online.vpnr.design.violet600
import online.vpnr.design.vpnrType

// Цитаты из Конституции РФ для сплэша.
private val QUOTES = listOf(
    ConstitutionQuote("«Цензура запрещается.»",
        "Каждый имеет право свободно искать, получать и передавать информацию любым законным способом.",
        "Конституция РФ · статья 29"),
    ConstitutionQuote("«Тайна переписки.»",
        "Каждый имеет право на тайну переписки, телефонных переговоров, почтовых, телеграфных и иных сообщений.",
        "Конституция РФ · статья 23"),
    ConstitutionQuote("«Частная жизнь — неприкосновенна.»",
        "Сбор, хранение, использование и распространение информации о частной жизни лица без его согласия не допускаются.",
        "Конституция РФ · статья 24"),
)

/**
 * Кликабельный сплэш: имя бренда проявляется слева направо градиентом
 * со светящейся подложкой, затем появляется цитата из Конституции.
 * Тап — сразу дальше; без [hold] — автоматически через 2.7 с.
 */
@Composable
fun NeonSplash(hold: Boolean = false, onFinish: () -> Unit) {
    // remember keeps the same random quote across recompositions, so it is drawn only when the
    // splash enters composition.
    val quote = remember { QUOTES.random() }
    val context = LocalContext.current
    val brand = remember { AppBrand.name(context) }

    // Starting false means both tweens start at 0 and only run once the effect sets this to true.
    var shown by remember { mutableStateOf(false) }
    // Goes from 0 to 1 over 1600 ms with easing. SplashMark uses it as the visible share of the
    // name's width.
    val draw by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(1600, easing = FastOutSlowInEasing),
        label = "draw",
    )
    // Waits 1100 ms and then fades over 700 ms, so the quote is fully opaque at 1800 ms. That is
    // about 900 ms before the automatic finish at 2700 ms.
    val textAlpha by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(700, delayMillis = 1100),
        label = "txt",
    )
    val glow = rememberInfiniteTransition(label = "glow")
    // With RepeatMode.Reverse the value goes from 0.65 to 1.0 in 1500 ms and back again, a 3000 ms
    // cycle. Multiplied by 0.85 in SplashMark, the glow alpha swings between about 0.55 and 0.85.
    val glowPulse by glow.animateFloat(
        0.65f, 1.0f,
        infiniteRepeatable(tween(1500, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "glowP",
    )

    // Keyed on Unit, this runs once per entry into composition. If the splash leaves composition
    // first, the coroutine and its delay are cancelled, and the timed onFinish never fires.
    LaunchedEffect(Unit) {
        shown = true
        if (!hold) {
            delay(2700)
            onFinish()
        }
    }

    // Passing this source together with a null indication makes the whole screen tappable without
    // a ripple.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ink)
            .clickable(interactionSource = interaction, indication = null) { onFinish() },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 116 dp height also sets the glow blur radius inside SplashMark: 116 × 0.14 ≈
            // 16.2 dp.
            SplashMark(brand, draw, glowPulse, height = 116.dp)

            Spacer(Modifier.height(34.dp))

            // Putting the alpha on the enclosing column fades the heading, body and article line
            // together.
            Column(
                modifier = Modifier.alpha(textAlpha),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = quote.punch,
                    style = vpnrType.headlineSmall.copy(
                        brush = Brush.linearGradient(listOf(violet600, cyan)),
                        fontSize = 26.sp,
                        lineHeight = 30.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    quote.body,
                    color = textMute,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    quote.article,
                    color = textHint,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
private fun SplashMark(name: String, progress: Float, glowPulse: Float, height: Dp) {
    val gradient = Brush.linearGradient(listOf(cyan, violet))
    // Имя градиентом; размеры заданы в dp и не зависят от масштаба шрифта.
    val silhouette = vpnrType.displayLarge.copy(
        brush = gradient,
        fontSize = with(LocalDensity.current) { 34.dp.toSp() },
        lineHeight = with(LocalDensity.current) { 40.dp.toSp() },
    )
    // Проявление слева направо: контент обрезается по доле ширины, равной progress.
    val proReveal = Modifier.drawWithContent {
        // Only the strip from the left edge to progress × width is drawn. For example, at progress
        // 0.5 on a 300 px wide text, only x 0–150 is drawn. coerceIn keeps the clip inside the
        // bounds for any value outside 0..1.
        clipRect(0f, 0f, size.width * progress.coerceIn(0f, 1f), size.height) {
            // The label is needed because the clipRect lambda's receiver is a plain DrawScope,
            // which has no drawContent. It reaches the outer ContentDrawScope.
            this@drawWithContent.drawContent()
        }
    }

    // The Box stacks both texts centred in the same spot, and the glow text is declared first so
    // it sits underneath. The glow applies proReveal after blur and alpha in its chain, so the
    // clip cuts the text before it is blurred, and the glow spreads softly past the reveal edge.
    // Both texts share one proReveal and one progress value, so the sharp name and its glow
    // advance together.
    Box(
        modifier = Modifier
            .height(height)
            .fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // Мягкое свечение под силуэтом.
        Text(
            name,
            modifier = Modifier
                .blur(height * 0.14f, BlurredEdgeTreatment.Unbounded)
                .alpha(0.85f * glowPulse)
                .then(proReveal),
            softWrap = false,
            maxLines = 1,
            style = silhouette,
        )
        // Чёткое имя градиентом — проявляется слева направо.
        Text(
            name,
            modifier = proReveal,
            softWrap = false,
            maxLines = 1,
            style = silhouette,
        )
    }
}
