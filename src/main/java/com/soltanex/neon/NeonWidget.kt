/*
 * Renders a Glance home-screen widget that shows the brand name, a coloured status dot and label,
 * and a connect or disconnect button. provideGlance resolves the brand once, and Content reads the
 * VPN state while it composes. Tapping the body opens NeonActivity, and tapping the button runs
 * NeonWidgetToggle. pingAll asks every placed instance to recompose from a background coroutine.
 */
package com.soltanex.neon

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.soltanex.AppBrand
import com.soltanex.MyVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Виджет рабочего стола (Glance). Тап по телу — открыть Neon,
 * тап по кнопке внизу — переключить VPN. Внутри — лёгкий дашборд состояния:
 * статус + быстрый connect-toggle.
 */
class NeonWidget : GlanceAppWidget() {

    /**
     * The brand is looked up in the suspend context before composition starts, and it reaches
     * Content as a plain string.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val brand = AppBrand.name(context)
        provideContent { Content(brand) }
    }

    @Composable
    private fun Content(brand: String) {
        // An exception from isRunning counts as disconnected, so the widget still draws. The state
        // is only read when the content composes, so the widget changes only after something like
        // pingAll or the toggle's updateAll triggers a re-render.
        val running = runCatching { MyVpnService.isRunning() }.getOrDefault(false)
        // One accent drives both the dot and the status label, so the two always agree with
        // running.
        val accent = if (running) Color(0xFF22D3EE) else Color(0xFFDB2777)
        val statusLabel = if (running) "Защищено" else "Отдыхаем"

        // This clickable covers the whole card and opens NeonActivity. The button Box below has
        // its own clickable, so taps inside it run the toggle instead.
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(ColorProvider(Color(0xFF140E22)))
                .cornerRadius(20.dp)
                .padding(14.dp)
                .clickable(actionStartActivity<NeonActivity>()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = brand,
                    style = TextStyle(
                        color = ColorProvider(Color(0xFFF4F1FB)),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
                // The weighted spacer takes up the leftover row width, which pushes the dot to the
                // right edge.
                Spacer(GlanceModifier.defaultWeight())
                // The box is 10dp wide with a 5dp corner radius (half its size), so it draws as a
                // filled circle.
                Box(
                    modifier = GlanceModifier
                        .size(10.dp)
                        .cornerRadius(5.dp)
                        .background(ColorProvider(accent)),
                ) {}
            }
            Spacer(GlanceModifier.height(4.dp))
            Text(
                text = statusLabel,
                style = TextStyle(
                    color = ColorProvider(accent),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
            Spacer(GlanceModifier.height(8.dp))
            // The button uses a muted background while connected and a stronger one while
            // disconnected. Its label and the NeonWidgetToggle callback follow the same running
            // value.
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .background(ColorProvider(if (running) Color(0xFF241A3A) else Color(0xFF7C3AED)))
                    .cornerRadius(14.dp)
                    .padding(vertical = 8.dp)
                    .clickable(actionRunCallback<NeonWidgetToggle>()),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (running) "Отключить" else "Подключить",
                    style = TextStyle(
                        color = ColorProvider(Color(0xFFF4F1FB)),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                )
            }
        }
    }

    /**
     * A fresh NeonWidget works here because updateAll refreshes every placed instance of this
     * widget class, not one particular object.
     */
    companion object {
        /** Дёрнуть re-render всех инстансов в фоне (anti-crash). */
        fun pingAll(context: Context) {
            // The scope is created for this single launch and is not tied to any lifecycle.
            // runCatching swallows update failures, so callers never see an error.
            CoroutineScope(Dispatchers.Default).launch {
                runCatching { NeonWidget().updateAll(context) }
            }
        }
    }
}
