/*
 * Builds the scrollable body of an invite dialog: a header with a close glyph, a QR code for
 * pageUrl on a white card, three numbered steps and a share button. Callers render it by invoking
 * the instance as a composable; the glyph calls onDismiss, and the button passes ctx and pageUrl
 * to shareLink.
 */
package com.soltanex.neon

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import online.vpnr.design.cyan
import online.vpnr.design.magenta
import online.vpnr.design.pill
import online.vpnr.design.textHigh
import online.vpnr.design.textMute
import online.vpnr.design.violet

/**
 * All inputs come in through the constructor, so invoke takes no arguments, and one pageUrl feeds
 * both the QR code and the share action.
 */
internal class QrDialogContent(
    private val ctx: Context,
    private val pageUrl: String,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Vertical scrolling keeps the steps and button reachable when the card and texts do not
        // fit on a short screen.
        Column(
            Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("QR-приглашение", color = textHigh, style = MaterialTheme.typography.headlineSmall)
                // Clickable comes before padding, so the 6dp padding falls inside the touch area
                // and enlarges the target around the small glyph.
                Text("✕", color = textMute, style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.clickable { onDismiss() }.padding(6.dp))
            }
            Spacer(Modifier.height(16.dp))

            // QR on a white card
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The white surface keeps the code on a light background whatever the app theme
                // is.
                Surface(shape = RoundedCornerShape(18.dp), color = Color.White) {
                    QrCodeBox(pageUrl)
                }
            }
            Spacer(Modifier.height(16.dp))

            // Step-by-step instructions
            InviteStep(1, "📷", cyan, "Друг наводит камеру на код",
                "Откроется твоя страница приглашения — без VPN и без установки чего-либо.")
            InviteStep(2, "⬇", violet, "Android — сразу",
                "Друг скачает приложение прямо со страницы и подключится.")
            InviteStep(3, "🔖", magenta, "У друга не Android?",
                "Пусть сохранит страницу (Поделиться → В закладки) и откроет её, когда сможет подключиться к Wi-Fi.")
            Spacer(Modifier.height(12.dp))

            Button(
                onClick = { shareLink(ctx, pageUrl) },
                modifier = Modifier.fillMaxWidth(),
                shape = pill,
                colors = ButtonDefaults.buttonColors(containerColor = violet),
            ) {
                Text("Поделиться ссылкой")
            }
        }
    }
}
