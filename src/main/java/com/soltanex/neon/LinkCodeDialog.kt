/*
 * Shows a dialog where the user enters a one-time link code and exchanges it on a background
 * thread once LinkCodePolicy reports the code complete. The Done key and the Link button both call
 * start(). If PrefsManager reports the device is already linked, start() opens a second dialog to
 * confirm; otherwise it calls submit(). submit() sets busy and runs submitLinkCode on
 * Dispatchers.IO, then either closes the dialog on a Linked result or clears busy and shows the
 * policy's error text. While busy is set, the field, both buttons and outside-tap dismissal are
 * all disabled.
 */
package com.soltanex.neon

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.soltanex.LinkCodePolicy
import com.soltanex.LinkCodeResult
import com.soltanex.PrefsManager
import com.soltanex.TenantManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.vpnr.design.surface1
import online.vpnr.design.textFaint
import online.vpnr.design.textMuted
import online.vpnr.design.textStrong
import online.vpnr.design.textSub

/**
 * "Link with a code" — the user enters a one-time code; on success the dialog closes,
 * otherwise the error for the result is shown below the field.
 */
@Composable
fun LinkCodeDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Resolved once while the dialog stays in composition, and used only for the display name in
    // the progress row.
    val tenant = remember { TenantManager.current(ctx) }
    var code by remember { mutableStateOf(TextFieldValue("")) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var askRebind by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Raw field text, read on each recomposition, so submit() and start() always see the latest
    // composed value.
    val digits = code.text
    // False while busy. This disables the Link button and makes start() return early, so a second
    // tap during an exchange does nothing.
    val complete = LinkCodePolicy.isComplete(digits) && !busy

    fun submit() {
        // Checked again here because the rebind confirmation calls submit() directly and skips
        // start()'s check.
        if (busy || !LinkCodePolicy.isComplete(digits)) return
        busy = true
        error = null
        // Captured before launching so the background exchange holds the application context, not
        // the composable's context.
        val appCtx = ctx.applicationContext
        scope.launch {
            // NonCancellable: the exchange finishes even if the dialog leaves composition meanwhile.
            val result = withContext(NonCancellable + Dispatchers.IO) {
                // The code is normalized before sending. The raw text is used only for the
                // completeness checks.
                submitLinkCode(appCtx, LinkCodePolicy.normalize(digits))
            }
            // Any result other than Linked keeps the dialog open, and LinkCodePolicy chooses the
            // message for it.
            if (result is LinkCodeResult.Linked) {
                onDismiss()
            } else {
                // Clearing busy re-enables the field and buttons so the user can edit the code and
                // try again.
                busy = false
                error = LinkCodePolicy.errorText(result)
            }
        }
    }

    fun start() {
        // Returns when the code is incomplete or an exchange is already running.
        if (!complete) return
        // Re-binding overwrites this device's linked config — confirm first.
        if (PrefsManager.isLinked) askRebind = true else submit()
    }

    // Tapping outside or pressing back is ignored while busy, so the exchange cannot be abandoned
    // from the dialog's own controls.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        containerColor = surface1,
        title = { Text("Link with a code", color = textStrong, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(
                    "Paste the 6-digit code from portal.example → Devices → Link code. " +
                        "It can only be used once, and this device will appear in the portal.",
                    color = textFaint, style = MaterialTheme.typography.labelSmall
                )
                Spacer(Modifier.height(12.dp))
                // Each edit clears the shown error, so a stale message never sits under a changed
                // code.
                OutlinedTextField(
                    value = code, onValueChange = { code = it; error = null },
                    placeholder = { Text("123456", color = textFaint) },
                    singleLine = true, enabled = !busy, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { start() }),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textStrong, unfocusedTextColor = textStrong,
                        cursorColor = textStrong, focusedBorderColor = textStrong, unfocusedBorderColor = textMuted,
                        focusedPlaceholderColor = textFaint, unfocusedPlaceholderColor = textFaint
                    )
                )
                // Shown only during an exchange, naming the tenant the device is being linked to.
                if (busy) {
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(14.dp), color = textSub, strokeWidth = 2.dp)
                        Spacer(Modifier.size(8.dp))
                        Text("Linking to ${tenant.displayName}…", color = textMuted, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // error is a delegated state property, so the null check does not smart-cast it;
                // the next line uses !! to read it.
                if (error != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(error!!, color = Color(0xFFE08080), style = MaterialTheme.typography.labelSmall)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { start() }, enabled = complete) { Text("Link", color = if (complete) textStrong else textFaint) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel", color = if (busy) textFaint else textMuted) }
        }
    )

    // Drawn over the main dialog. Both buttons and dismissal clear askRebind, but only Replace
    // goes on to submit().
    if (askRebind) {
        AlertDialog(
            onDismissRequest = { askRebind = false }, containerColor = surface1,
            title = { Text("Replace this device's tunnel?", color = textStrong) },
            text = { Text("This device is already linked. Entering a code replaces its current " +
                "configuration — the old revision is moved to quarantine (a code export can restore it). Continue?",
                color = textSub, style = MaterialTheme.typography.labelSmall) },
            confirmButton = {
                TextButton(onClick = { askRebind = false; submit() }) { Text("Replace", color = textStrong) }
            },
            dismissButton = { TextButton(onClick = { askRebind = false }) { Text("Cancel", color = textMuted) } }
        )
    }
}
