package com.soltanex

import android.app.Dialog
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import kotlin.jvm.internal.Ref

/** WebView-клиент для intercept'а redirect'а с access_token. */
class VkOAuthWebViewClient(
    private val redirectUri: String,
    private val dialog: Ref.ObjectRef<Dialog?>,
    private val onToken: (String) -> Unit,
    private val activity: MainActivity,
    private val oauthHosts: Set<String>
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, req: WebResourceRequest?): Boolean {
        // A request without a URL is left to the WebView.
        val url = req?.url?.toString() ?: return false
        if (url.startsWith(redirectUri)) {
            // Парсим access_token либо из fragment (#access_token=...), либо из query (?access_token=...).
            val q = Uri.parse(url.replace("#", "?"))
            // For redirectUri#access_token=abc&expires_in=0, the rewrite gives
            // ?access_token=abc..., so this returns abc.
            val token = q.getQueryParameter("access_token")
            if (!token.isNullOrEmpty()) {
                // Только факт получения — не логируем сам токен.
                VpnLogger.i("VK OAuth: got access_token")
                // The dialog is read through the Ref when this runs, and a null holder skips the
                // dismiss.
                dialog.element?.dismiss()
                onToken(token)
            } else {
                VpnLogger.w("VK OAuth: redirect did not contain an accepted token")
                dialog.element?.dismiss()
                Toast.makeText(activity, "Авторизация не удалась", Toast.LENGTH_SHORT).show()
            }
            // Returning true keeps the redirect page from loading in both outcomes.
            return true
        }
        if (url.startsWith("intent://")) {
            VpnLogger.w("VK OAuth: blocked intent scheme")
            return true
        }
        val target = Uri.parse(url)
        // URLs rejected for oauthHosts are cancelled, and allowed ones fall through to false so
        // the WebView loads them.
        if (!activity.isAllowedHttpsWebUri(target, oauthHosts)) {
            VpnLogger.w("VK OAuth: blocked navigation host")
            return true
        }
        return false
    }
}
