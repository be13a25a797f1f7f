/*
 * Runs a browser-based OAuth sign-in for the pinned tenant in two passes. A launch without a data
 * URI checks the provider extra, issues a one-time state from the shared flow, marks the bind as
 * started and opens the tenant's start URL in a Custom Tab. The redirect returns as a data URI,
 * through onCreate or onNewIntent, into handleCallback. That method checks the URI shape and
 * consumes the state, then posts the code to the tenant API off the main thread. Because the flow
 * lives in the companion object, a state issued by one instance can be consumed by the later
 * instance that receives the callback.
 */
package com.soltanex

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.lifecycleScope
import com.soltanex.neon.NeonActivity
import com.soltanex.neon.NeonBindStatus
import com.soltanex.neon.NeonNet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class TenantAuthActivity : AppCompatActivity() {
    // Одноразовый state, привязанный к tenantId и provider.
    companion object { private val flow = TenantOAuthFlow() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Не стартуем OAuth, пока tenant не запинен
        if (!TenantManager.isPinned(this)) { finish(); return }

        // A data URI marks this start as the redirect, and the savedInstanceState check keeps a
        // recreated instance from issuing a second state and reopening the browser.
        if (intent.data != null) {
            // Обратный ответ OAuth.
            handleCallback(intent)
        } else if (savedInstanceState == null) {
            // A missing extra, or any provider other than vk, google or yandex, ends the activity
            // without starting the flow.
            val provider = intent.getStringExtra("provider")?.takeIf { it in setOf("vk", "google", "yandex") } ?: run { finish(); return }
            val tenant = TenantManager.current(this)
            // The state is recorded in the shared flow together with the tenant id, the provider
            // and the current time.
            val state = flow.start(tenant.id, provider, System.currentTimeMillis())
            val url = tenant.oauthStartUrl(provider, DeviceIdentity.hwid(this), state)
            try {
                // The link lands outside the app: the Vpn tab waits for it (NeonActivity's bind poll).
                NeonBindStatus.begin(provider)
                CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url))
                finish()
            } catch (e: Exception) {
                // Браузер не открылся: выданный state отменяем.
                flow.cancel()
                NeonBindStatus.cancel()
                fail("Не удалось открыть браузер")
            }
        }
    }

    // Коллбэк авторизации может прийти в уже работающую Activity.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleCallback(intent)
    }

    private fun fail(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        finish()
    }

    private fun handleCallback(intent: Intent) {
        // Writing return fail(...) works because fail returns Unit, so each rejection shows a
        // toast and finishes.
        val data = intent.data ?: return fail("Нет ответа авторизации")
        if (data.scheme != "hermes" || data.host != "auth" ||
            data.path != "/callback" || data.toString().length > 4096) return fail("Некорректный ответ авторизации")
        val tenant = TenantManager.current(this)
        val provider = data.getQueryParameter("provider") ?: ""
        val state = data.getQueryParameter("state") ?: ""
        // A code parameter takes precedence over token, and with neither present auth is empty, so
        // the length check below rejects it.
        val auth = data.getQueryParameter("code") ?: data.getQueryParameter("token") ?: ""
        // state одноразовый и привязан к tenantId и provider; code не длиннее 1024 символов.
        if (auth.length !in 1..1024 || flow.consume(tenant.id, provider, state, System.currentTimeMillis()) == null)
            return fail("Сессия входа истекла. Начните вход заново.")

        // The exchange runs on the IO dispatcher, while the toast and navigation after it run back
        // on the main thread.
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                try {
                    // Обмен CODE на app-session: POST /auth/{provider}/app.
                    val hwid = DeviceIdentity.hwid(this@TenantAuthActivity)
                    val body = JSONObject().put("hwid", hwid).put("state", state).put("code", auth)
                    // A null result from post, given the 2xx predicate, makes the exchange count
                    // as failed.
                    val app = TenantApi.client(this@TenantAuthActivity).post(
                        "/auth/$provider/app", hwid,
                        body.toString().toByteArray(Charsets.UTF_8), "application/json"
                    ) { it.code in 200..299 } ?: return@withContext false
                    val j = JSONObject(app.bodyText())
                    // An error key, or an ok key that is false, counts as failure even after a 2xx
                    // status.
                    if (j.has("error") || (j.has("ok") && !j.optBoolean("ok"))) return@withContext false
                    val session = j.optString("app_session")
                    // A missing or blank app_session leaves the stored session unchanged.
                    if (session.isNotBlank()) PrefsManager.appSession = session
                    NeonNet.initCtx(applicationContext)
                    // The result of refreshLink becomes ok, so the sign-in can still be reported
                    // as failed after the session is saved.
                    NeonNet.refreshLink(hwid)
                } catch (e: Throwable) { false }
            }
            Toast.makeText(this@TenantAuthActivity,
                if (ok) "Вход выполнен" else "Не удалось подтвердить вход", Toast.LENGTH_LONG).show()
            // NeonActivity opens whether or not the sign-in succeeded.
            startActivity(Intent(this@TenantAuthActivity, NeonActivity::class.java))
            finish()
        }
    }
}
