/*
 * Drives the account-link flow through a view model. The activity collects vm.authorization, opens
 * each emitted URL in a Custom Tab, and reports whether the launch succeeded. Return links from
 * the launch intent and from later intents both go to vm.onReturn. LinkScreen redraws from
 * vm.phase and calls the view model's start, confirm and checkOutcome in response to the buttons.
 */
package com.soltanex

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Adds another sign-in (VK, Google, Yandex, Telegram) to the linked account: the provider's page opens
 * in a Custom Tab and comes back through hermes://account/link/return.
 */
class TenantAccountLinkActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so it is kept across configuration changes and shared by
     * onCreate, onNewIntent and the screen.
     */
    internal val vm: TenantAccountLinkViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The collector runs in lifecycleScope and stops when the activity is destroyed; each
        // authorization the view model emits opens one Custom Tab.
        lifecycleScope.launch {
            vm.authorization.collect { start ->
                try {
                    // launchUrl can throw, for example when no app can handle the URL, and any
                    // such exception goes to authorizationFailed instead of crashing the activity.
                    CustomTabsIntent.Builder().build().launchUrl(this@TenantAccountLinkActivity, Uri.parse(start.url))
                    // This is reached only after launchUrl has returned without throwing.
                    vm.authorizationOpened()
                } catch (_: Exception) {
                    vm.authorizationFailed()
                }
            }
        }
        // Covers the case where the return link itself started this activity; on a normal launch
        // dataString is null and is passed as is.
        vm.onReturn(intent?.dataString)
        // finish is passed in as the close action, so every Close button ends the activity.
        setContent { MaterialTheme { Surface(Modifier.fillMaxSize()) { LinkScreen(vm, ::finish) } } }
    }

    // The return link reaches the running screen (singleTask) while its view model waits.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see the newest return link instead of the launch
        // intent.
        setIntent(intent)
        vm.onReturn(intent.dataString)
    }
}

/**
 * Each pair is the provider id sent to vm.start and its button label; the list order is the button
 * order.
 */
private val providers = listOf("vk" to "VK ID", "google" to "Google", "yandex" to "Яндекс", "telegram" to "Telegram")

@Composable
private fun LinkScreen(vm: TenantAccountLinkViewModel, close: () -> Unit) {
    // Every new phase value recomposes the screen, and the when below handles each phase.
    val phase by vm.phase.collectAsState()
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Объединение аккаунтов", style = MaterialTheme.typography.headlineSmall)
        when (val p = phase) {
            AccountLinkPhase.Checking -> LinkProgress("Проверяем аккаунт…")
            AccountLinkPhase.Choose -> {
                Text("Выберите вход, который нужно добавить к этому аккаунту")
                providers.forEach { (id, name) -> Button({ vm.start(id) }) { Text(name) } }
            }
            AccountLinkPhase.Starting -> LinkProgress("Открываем страницу входа…")
            AccountLinkPhase.Waiting -> LinkProgress("Войдите на открывшейся странице и вернитесь в приложение")
            is AccountLinkPhase.Preview -> when (val r = p.result) {
                is AccountLinkPreview.Ready -> {
                    Text("Вход будет добавлен к аккаунту ${r.keeper}.")
                    // null means no account choice was needed; in the Choice case, the account to
                    // keep is passed instead.
                    Button({ vm.confirm(null) }) { Text("Объединить") }
                }
                is AccountLinkPreview.Choice -> {
                    Text("Этот вход принадлежит другому аккаунту. Какой аккаунт оставить?")
                    Button({ vm.confirm(r.current) }) { Text("Оставить текущий (${r.current})") }
                    Button({ vm.confirm(r.other) }) { Text("Оставить другой (${r.other})") }
                }
                else -> {
                    // Any preview result not matched above falls through to the generic retry
                    // message.
                    Text(when (r) {
                        AccountLinkPreview.SameAccount -> "Этот вход уже привязан к этому аккаунту."
                        AccountLinkPreview.Support -> "Объединить автоматически нельзя — напишите в поддержку."
                        AccountLinkPreview.Expired -> "Сессия истекла. Начните заново."
                        else -> "Не удалось проверить вход. Попробуйте снова."
                    })
                    Button(close) { Text("Закрыть") }
                }
            }
            AccountLinkPhase.Confirming -> LinkProgress("Объединяем…")
            AccountLinkPhase.Uncertain -> {
                Text("Не удалось узнать, завершилось ли объединение.")
                // This offers checkOutcome rather than another confirm, because the message says
                // it is unknown whether the merge finished.
                Button(vm::checkOutcome) { Text("Проверить ещё раз") }
            }
            is AccountLinkPhase.Done -> {
                Text("Готово: аккаунты объединены.")
                // When refreshed is false, the subscription status was not updated here, so the
                // note points the user to the main screen.
                if (!p.refreshed) Text("Статус подписки обновится на главном экране.")
                Button(close) { Text("Закрыть") }
            }
            is AccountLinkPhase.Error -> {
                Text(p.message)
                Button(close) { Text("Закрыть") }
            }
        }
    }
}

/** Spinner followed by the current status line. */
@Composable
private fun LinkProgress(message: String) {
    CircularProgressIndicator()
    Text(message)
}
