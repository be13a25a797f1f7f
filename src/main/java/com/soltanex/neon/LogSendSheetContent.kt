/*
 * Renders a sheet that shows log-send progress by reading NeonLogSend's state directly: a phase
 * line, a progress bar while active, one status row per route and buttons chosen by the finished
 * and ok flags. The sheet keeps no state of its own. Dismiss and retry go to the caller through
 * the two callbacks.
 */
package com.soltanex.neon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import online.vpnr.design.pill
import online.vpnr.design.surface3
import online.vpnr.design.textHigh
import online.vpnr.design.textMute

@Composable
internal fun LogSendSheetContent(
  onDismiss: () -> Unit,
  onRetry: () -> Unit,
) {
  Column(modifier = Modifier.padding(22.dp)) {
    Text("Отправка логов", style = MaterialTheme.typography.titleMedium, color = textHigh)
    Spacer(Modifier.height(10.dp))
    // The percentage is appended only while the phase starts with "Сбор": a phase "Сбор" with pct
    // 40 shows as "Сбор 40%". Any other phase text is shown as is.
    val phaseLine = if (NeonLogSend.phase.startsWith("Сбор")) {
      "${NeonLogSend.phase} ${NeonLogSend.pct}%"
    } else {
      NeonLogSend.phase
    }
    Text(phaseLine, style = MaterialTheme.typography.bodyMedium, color = textMute)
    if (NeonLogSend.active) {
      Spacer(Modifier.height(12.dp))
      // During the "Сбор" phase the bar follows pct / 100f, so 40 gives 0.4. In any other phase it
      // stays at a fixed 0.6.
      LinearProgressIndicator(
        progress = { 
          if (NeonLogSend.phase.startsWith("Сбор")) 
            NeonLogSend.pct / 100f
          else 
            0.6f }, modifier = Modifier.fillMaxWidth(),
        color = textHigh,
        trackColor = surface3,
      )
    }
    Spacer(Modifier.height(16.dp))
    NeonLogSend.routeOrder.forEach { key ->
      val state = NeonLogSend.routes[key] ?: 0
      // A state of 1 means success and 2 means failure. Any other value shows the hourglass.
      val icon = when (state) {
        1 -> "✅"
        2 -> "❌"
        else -> "⏳"
      }
      Text(
        "$icon   Сервер проекта · ${NeonLogSend.routeLabel()}",
        style = MaterialTheme.typography.bodyMedium,
        color = textHigh,
        modifier = Modifier.padding(vertical = 3.dp),
      )
    }
    Spacer(Modifier.height(20.dp))
    Row(
      horizontalArrangement = Arrangement.End,
      modifier = Modifier.fillMaxWidth(),
    ) {
      // While unfinished, only "Скрыть" is shown. A successful finish shows a single "Готово". A
      // failed finish shows "Закрыть" plus "Повторить", which calls onRetry.
      if (!NeonLogSend.finished) {
        TextButton(onClick = onDismiss) { Text("Скрыть") }
      } else if (NeonLogSend.ok) {
        Button(
          onClick = onDismiss,
          shape = pill,
          colors = ButtonDefaults.buttonColors(containerColor = surface3),
        ) { Text("Готово", color = textHigh) }
      } else {
        TextButton(onClick = onDismiss) { Text("Закрыть") }
        Spacer(Modifier.width(8.dp))
        Button(
          onClick = onRetry,
          shape = pill,
          colors = ButtonDefaults.buttonColors(containerColor = surface3),
        ) { Text("Повторить", color = textHigh) }
      }
    }
  }
}
