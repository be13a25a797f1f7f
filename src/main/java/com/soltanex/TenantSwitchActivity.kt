package com.soltanex

import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Process
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.soltanex.neon.AuroraBackground
import com.soltanex.neon.GlassCard
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import online.vpnr.design.VpnrTheme
import online.vpnr.design.textHigh
import online.vpnr.design.textMute

/**
 * "Сменить проект": lists the other available tenants. The chosen one is staged as the pending switch,
 * the running VPN is stopped and its teardown awaited, and TenantRestartActivity (own process) ends this
 * process so the next start commits the switch and opens the picker.
 */
class TenantSwitchActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val current = TenantManager.current(this)
        setContent {
            VpnrTheme {
                Box(Modifier.fillMaxSize()) {
                    AuroraBackground()
                    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        Text("Сменить проект", color = textHigh, style = MaterialTheme.typography.headlineSmall)
                        Tenant.all.filter { it.available && it.id != current.id }.forEach { t ->
                            GlassCard(Modifier.fillMaxWidth().clickable { switchTo(t) }) {
                                Text(t.displayName, color = textHigh, style = MaterialTheme.typography.titleMedium)
                                Text(t.tagline, color = textMute, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun switchTo(tenant: Tenant) {
        if (!TenantManager.requestSwitch(this, tenant)) return
        TenantSwitchRuntime.inProgress = true
        val stop: () -> Unit = {
            startService(Intent(this, MyVpnService::class.java).setAction(MyVpnService.ACTION_STOP_VPN)
                .putExtra("user_stop", true).putExtra("stop_source", "tenant_switch"))
        }
        if (MyVpnService.isRunning()) stop()
        PrefsManager.stopForProjectSwitch()
        lifecycleScope.launch {
            // The restart ends this process: the VPN is torn down first, for at most the policy's bound.
            try {
                ProjectSwitchTeardown.await(MyVpnService::teardownDrained, MyVpnService::teardownTunClosed, stop)
            } catch (_: TimeoutCancellationException) {
                VpnLogger.w("PROJECT_SWITCH_TEARDOWN stage=relaxed_timeout action=restart")
            }
            // The binder lives as long as this process: the restart activity waits for it to die.
            val extras = Bundle().apply { putBinder("main_lifetime", Binder()) }
            startActivity(Intent(this@TenantSwitchActivity, TenantRestartActivity::class.java).putExtras(extras)
                .putExtra("main_pid", Process.myPid()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
    }
}
