package com.soltanex

import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

/** WebChromeClient для captcha WebView. Показывает прогресс загрузки, логирует консоль; попапы открывает только для разрешённых хостов. */
internal class CaptchaChromeClient(
    private val loading: ProgressBar,
    private val activity: MainActivity,
    private val captchaHosts: Set<String>,
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // The bar hides at 100 and shows again when any later load reports less.
        loading.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
    }

    override fun onCreateWindow(view: WebView?, dialog: Boolean, gesture: Boolean, resultMsg: Message?): Boolean {
        // The popup URL comes from the hit-test result under the last touch. resultMsg is never
        // sent, so no new window is created.
        val extra = view?.hitTestResult?.extra
        val candidate = extra?.let { Uri.parse(it) }
        // Попап загружаем в текущем WebView только для разрешённых https-хостов.
        if (candidate != null && activity.isAllowedHttpsWebUri(candidate, captchaHosts)) {
            VpnLogger.i("Captcha popup accepted host=${candidate.host ?: ""}")
            // Allowed popups replace the current page in this WebView.
            view?.loadUrl(extra)
        }
        // Возвращаем false - не открываем новое окно
        return false
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        // Only the level and line number are logged, never the message text.
        VpnLogger.i("Captcha JS level=${consoleMessage?.messageLevel()} line=${consoleMessage?.lineNumber()}")
        return true
    }
}
