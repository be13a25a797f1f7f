/*
 * Lets the user choose a tenant and hands off to the Neon UI. onCreate first tries the launch
 * link, and a recognised one skips the screen entirely. Otherwise a Compose list of available
 * tenants is drawn, and a tap calls open, which pins the tenant, starts NeonActivity with the same
 * intent data and finishes this activity.
 */
package com.soltanex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.soltanex.neon.AuroraBackground
import com.soltanex.neon.GlassCard
import com.soltanex.neon.NeonActivity
import online.vpnr.design.VpnrTheme
import online.vpnr.design.textHigh
import online.vpnr.design.textMute

/**
 * First run (or after a project switch): lists the available tenants, pins the chosen one and opens
 * the Neon UI. A tenant deep link forwarded in the data (hermes://start/<marker>) picks it directly.
 */
class TenantPickerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The return leaves onCreate before setContent, so no picker UI is built when the link
        // names a tenant; an unrecognised or missing link falls through to the list.
        TenantRouting.fromLink(intent?.data?.toString())?.let { open(it); return }
        setContent {
            VpnrTheme {
                Box(Modifier.fillMaxSize()) {
                    AuroraBackground()
                    Column(
                        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Text("Выберите проект", color = textHigh, style = MaterialTheme.typography.headlineSmall)
                        // Only tenants marked available are listed; if none are, the screen shows
                        // just the heading.
                        Tenant.all.filter { it.available }.forEach { t ->
                            GlassCard(Modifier.fillMaxWidth().clickable { open(t) }) {
                                Text(t.displayName, color = textHigh, style = MaterialTheme.typography.titleMedium)
                                Text(t.tagline, color = textMute, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun open(tenant: Tenant) {
        TenantManager.pin(this, tenant)
        // The tenant is pinned before NeonActivity starts. The original intent data is forwarded
        // unchanged, so a deep link reaches NeonActivity too; it may be null.
        startActivity(Intent(this, NeonActivity::class.java).setData(intent?.data))
        // Finishing removes the picker from the back stack, so Back from NeonActivity does not
        // return here.
        finish()
    }
}
