/*
 * Runs a screen's account-linking flow as a sequence of `AccountLinkPhase` values in `phase`. On
 * creation it checks that the same signed-in account is still present and that linking is
 * supported, then `start` gets a token and a link session and sends the start data through
 * `authorization` for the UI to open. `authorizationOpened` then polls the preview until the UI
 * can show it, and `confirm` submits the choice. `AccountLinkSession` and `generation` tag each
 * attempt so that late results from an older attempt are dropped. `appSession`, `linkSession` and
 * `poll` are shared between these steps.
 */
package com.soltanex

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.soltanex.neon.NeonNet
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TenantAccountLinkViewModel(app: Application) : AndroidViewModel(app) {
    val tenant = TenantManager.current(app)
    private val hwid = DeviceIdentity.hwid(app)
    /**
     * Captured once at construction; `sameAccount` fails if the stored owner later differs or was
     * not positive when the screen opened.
     */
    private val ownerAtOpen = PrefsManager.ownerUserId

    internal val api = TenantAccountLinkApi(TenantApi.client(app), tenant, hwid)
    private val session = AccountLinkSession()
    private val mutablePhase = MutableStateFlow<AccountLinkPhase>(AccountLinkPhase.Checking)
    val phase = mutablePhase.asStateFlow()
    /**
     * Buffered, so `send` in `start` does not suspend waiting for the UI to collect;
     * `receiveAsFlow` hands each item to only one collector.
     */
    private val authEvents = Channel<AccountLinkStart>(Channel.BUFFERED)
    val authorization = authEvents.receiveAsFlow()

    /**
     * Attempt value from the latest `session.begin()`; the poll reads it once when it starts and
     * checks every preview against it.
     */
    private var generation = 0L
    internal var appSession = ""
    private var linkSession: String? = null
    private var poll: Job? = null

    init {
        viewModelScope.launch {
            if (!sameAccount()) {
                mutablePhase.value = AccountLinkPhase.Error("Сначала войдите в текущий аккаунт.")
                return@launch
            }
            val supported = withContext(Dispatchers.IO) { api.capability() }
            mutablePhase.value = if (supported) AccountLinkPhase.Choose
                else AccountLinkPhase.Error("Объединение сейчас недоступно в этом проекте.")
        }
    }

    /**
     * True only while the tenant is pinned, the cached tenant id still matches, the device is
     * linked and the owner id is unchanged.
     */
    private fun sameAccount() = TenantManager.isPinned(getApplication()) &&
        TenantManager.currentCached.id == tenant.id &&
        PrefsManager.isLinked && ownerAtOpen > 0L && PrefsManager.ownerUserId == ownerAtOpen

    fun start(provider: String) {
        // Only runs from `Choose`; phase moves to `Starting` at once, so repeated taps are
        // ignored.
        if (phase.value != AccountLinkPhase.Choose) return
        if (!sameAccount()) {
            mutablePhase.value = AccountLinkPhase.Error("Аккаунт изменился. Откройте этот экран заново.")
            return
        }
        val attempt = session.begin().also { generation = it }
        mutablePhase.value = AccountLinkPhase.Starting
        viewModelScope.launch {
            try {
                val token = withContext(Dispatchers.IO) { api.bootstrap() }
                // A newer `begin()`, including the one in `onCleared`, makes this attempt stale,
                // and its result is discarded without changing the phase.
                if (!session.isCurrent(attempt)) return@launch
                if (!sameAccount()) {
                    mutablePhase.value = AccountLinkPhase.Error("Аккаунт изменился. Начните заново.")
                    return@launch
                }
                // The token is kept both in prefs and locally; `checkOutcome` requires the two to
                // still match.
                PrefsManager.appSession = token
                appSession = token
                val started = withContext(Dispatchers.IO) { api.start(provider, token) }
                if (!session.started(attempt, started.session)) return@launch
                if (!sameAccount()) {
                    mutablePhase.value = AccountLinkPhase.Error("Аккаунт изменился. Начните заново.")
                    return@launch
                }
                linkSession = started.session
                mutablePhase.value = AccountLinkPhase.Waiting
                authEvents.send(started)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(e, "Не удалось начать объединение. Закройте экран и попробуйте снова.")
            }
        }
    }

    fun authorizationOpened() {
        // Guards against a second poll, since both `onReturn` and a direct call land here.
        if (phase.value != AccountLinkPhase.Waiting || poll?.isActive == true) return
        val link = linkSession ?: return
        val attempt = generation
        poll = viewModelScope.launch {
            // At most 40 ticks of 2.5 s, so about 100 s before the timeout error below.
            repeat(40) {
                delay(2_500)
                if (!sameAccount()) {
                    mutablePhase.value = AccountLinkPhase.Error("Аккаунт изменился. Начните объединение заново.")
                    return@launch
                }
                val preview = try {
                    withContext(Dispatchers.IO) { api.preview(link, appSession) }
                } catch (error: AccountLinkApiException) {
                    // 401, 403, 410 or code "expired" end the poll through `fail`; any other
                    // failure just skips to the next tick.
                    if (error.status in setOf(HttpURLConnection.HTTP_UNAUTHORIZED,
                            HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_GONE) ||
                        error.code == "expired") {
                        fail(error, "Сессия истекла. Закройте экран и начните заново.")
                        return@launch
                    }
                    return@repeat
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    return@repeat
                }
                // A rejected preview (stale attempt) stops polling silently.
                if (!session.preview(attempt, preview)) return@launch
                if (preview is AccountLinkPreview.Completed) {
                    finishConfirmed(preview.owner)
                    return@launch
                }
                // Any result other than `Pending` or `Completed` is handed to the UI as a preview
                // for the user to choose from.
                if (preview != AccountLinkPreview.Pending) {
                    mutablePhase.value = AccountLinkPhase.Preview(preview)
                    return@launch
                }
            }
            // Reached only when all 40 ticks ended pending or failed.
            mutablePhase.value = AccountLinkPhase.Error(
                "Время ожидания истекло. Закройте экран и попробуйте снова.")
        }
    }

    fun onReturn(value: String?) {
        if (value != null && AccountLinkUrls.isReturn(value)) authorizationOpened()
    }

    fun authorizationFailed() {
        poll?.cancel()
        mutablePhase.value = AccountLinkPhase.Error("Не удалось открыть страницу входа.")
    }

    fun confirm(choice: Long?) {
        if (phase.value !is AccountLinkPhase.Preview) return
        if (!sameAccount()) {
            mutablePhase.value = AccountLinkPhase.Error("Аккаунт изменился. Начните заново.")
            return
        }
        // Returns without changing the phase when the session yields no command.
        val command = session.confirm(choice) ?: return
        // Cancelled so a late poll tick cannot overwrite `Confirming` with a preview.
        poll?.cancel()
        mutablePhase.value = AccountLinkPhase.Confirming
        viewModelScope.launch {
            try {
                val owner = withContext(Dispatchers.IO) {
                    api.confirm(command.session, command.keeperChoice, appSession)
                }
                finishConfirmed(owner)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // No status, a 5xx or an unreadable response leaves it unknown whether the server
                // applied the merge, so the phase becomes `Uncertain` rather than an error.
                if (e is AccountLinkApiException &&
                    (e.status == 0 || e.status >= 500 || e.code == "invalid_response")) {
                    mutablePhase.value = AccountLinkPhase.Uncertain
                } else {
                    fail(e, "Результат объединения не подтверждён. Проверьте аккаунт перед повторной попыткой.")
                }
            }
        }
    }

    /**
     * `refreshed` is true only when `refreshLink` returns true and the stored owner then equals
     * `owner`; any thrown error gives false. `Done` is set in both cases.
     */
    private suspend fun finishConfirmed(owner: Long) {
        val refreshed = withContext(Dispatchers.IO) {
            runCatching {
                NeonNet.refreshLink(hwid) && PrefsManager.ownerUserId == owner
            }.getOrDefault(false)
        }
        mutablePhase.value = AccountLinkPhase.Done(owner, refreshed)
    }

    fun checkOutcome() {
        if (phase.value != AccountLinkPhase.Uncertain) return
        val link = linkSession ?: return
        // Refuses to query if the tenant or the stored token has changed since this token was
        // issued.
        if (TenantManager.currentCached.id != tenant.id ||
            PrefsManager.appSession != appSession) {
            mutablePhase.value = AccountLinkPhase.Error("Аккаунт изменился. Проверьте статус подписки на главном экране.")
            return
        }
        mutablePhase.value = AccountLinkPhase.Checking
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { api.preview(link, appSession) }
                // Anything but `Completed`, or any failure, returns to `Uncertain` so the user can
                // check again.
                if (result is AccountLinkPreview.Completed) finishConfirmed(result.owner)
                else mutablePhase.value = AccountLinkPhase.Uncertain
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                mutablePhase.value = AccountLinkPhase.Uncertain
            }
        }
    }

    /**
     * 401 or 403 clears the stored token before the phase is chosen. Example: a 403 with code
     * "ambiguous_support" clears the token and then shows the `Support` preview instead of
     * `message`.
     */
    private fun fail(error: Exception, message: String) {
        if (error is AccountLinkApiException) {
            if (error.status in setOf(HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN)) {
                PrefsManager.appSession = ""
            }
            if (error.code in setOf("manual_support_required", "ambiguous_support")) {
                mutablePhase.value = AccountLinkPhase.Preview(AccountLinkPreview.Support)
                return
            }
        }
        mutablePhase.value = AccountLinkPhase.Error(message)
    }

    override fun onCleared() {
        // A fresh `begin()` makes every running attempt stale, and closing the channel ends the
        // `authorization` flow.
        session.begin()
        authEvents.close()
        super.onCleared()
    }
}
