/*
 * Hooks NeonWidget into the system's app-widget broadcasts through Glance's receiver.
 */
package com.soltanex.neon

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Receiver-обёртка виджета. */
class NeonWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = NeonWidget()
}
