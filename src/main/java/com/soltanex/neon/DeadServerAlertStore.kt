/*
 * Holds at most one pending dead-server alert and, under one lock, decides when it is raised,
 * cleared, dropped or dismissed. Every change goes through publish, which sets the shared
 * reference and then notifies the sink. Each outcome is logged as a one-line DEADALERT marker.
 * Raising first checks a runtime snapshot and the dismissals. Dismissals are either persisted
 * under a policy key or held in memory for one key and generation until the generation advances or
 * everything is dropped.
 */
package com.soltanex.neon

import java.util.concurrent.atomic.AtomicReference

class DeadServerAlertStore(
    private val runtime: DeadServerRuntime,
    private val dismissals: DeadServerDismissals,
    private val clock: DeadServerClock,
    private val log: DeadServerAlertLog,
    private val sink: DeadServerAlertSink,
) {
    private val lock = Any()
    private val state = AtomicReference<DeadServerAlert?>(null)
    /**
     * Session-only dismissal as a key and generation pair, used when the policy yields no
     * persistable key; onGenerationAdvanced and dropAll reset it.
     */
    private val sessionDismissed = AtomicReference<Pair<String, Long>?>(null)

    val pending: DeadServerAlert? get() = state.get()

    fun raise(alert: DeadServerAlert, cls: String, streak: Int) { synchronized(lock) {
        val rt = runtime.snapshot()
        if (!rt.serviceAlive || !DeadServerAlertPolicy.isCurrentGeneration(alert, rt.generation)) {
            mark("drop", alert, rt.generation, cls, streak, "stale-generation"); return
        }
        if (isDismissed(alert)) { mark("drop", alert, rt.generation, cls, streak, "dismissed"); return }
        val active = state.get()
        // Same key and generation already pending: return without publishing or logging, so
        // repeated raises never notify the sink twice.
        if (active?.key == alert.key && active.generation == alert.generation) return  // idempotent no re-post
        publish(alert)
        mark("raise", alert, rt.generation, cls, streak, "suspect-streak")
    } }

    @JvmOverloads
    fun clear(reason: String = "ui") { synchronized(lock) {
        val a = state.get() ?: return
        publish(null)
        mark("clear", a, runtime.snapshot().generation, "-", -1, reason)
    } }

    fun onHealthy(key: String, curGen: Long) { synchronized(lock) {
        val a = state.get() ?: return
        val staleVpnGen = !DeadServerAlertPolicy.isCurrentGeneration(a, curGen)
        // Clears if the healthy key matches the pending alert, or if the pending alert fails the
        // current-generation check whatever its key.
        if (a.key != key && !staleVpnGen) return
        publish(null)
        mark("clear", a, curGen, "HEALTHY", 0, if (staleVpnGen) "stale" else "recovered")
    } }

    fun onGenerationAdvanced(newGeneration: Long, reason: String) { synchronized(lock) {
        sessionDismissed.set(null)
        val a = state.get() ?: return
        // An alert already tagged with the new generation is kept.
        if (a.generation != newGeneration) {
            publish(null)
            mark("drop", a, newGeneration, "-", -1, reason)
        }
    } }

    fun dropAll(reason: String) { synchronized(lock) {
        sessionDismissed.set(null)
        val a = state.get() ?: return
        publish(null)
        mark("drop", a, -1L, "-", -1, reason)
    } }

    fun dismiss(alert: DeadServerAlert) { synchronized(lock) {
        val key = DeadServerAlertPolicy.persistableDismissalKey(alert.key)
        if (key != null) {
            // A failed persist is ignored, so the alert is still cleared but a later raise may not
            // find it dismissed.
            try { dismissals.persist(key) } catch (e: Exception) { /* best-effort */ }
        } else {
            sessionDismissed.set(alert.key to alert.generation)
        }
        publish(null)
        mark("clear", alert, alert.generation, "-", -1,
            if (key != null) "dismissed-persist" else "dismissed-session")
    } }

    /**
     * Only logs: it takes no lock and leaves state unchanged.
     */
    fun onShown(alert: DeadServerAlert, curGen: Long) {
        mark("show", alert, curGen, "-", -1, "dialog")
    }

    fun dropIfNotShowable(alert: DeadServerAlert, curGen: Long, reason: String) { synchronized(lock) {
        val a = state.get()
        // Identity check, so only this exact instance is dropped, not an equal alert raised since.
        if (a === alert) { publish(null); mark("drop", alert, curGen, "-", -1, reason) }
    } }

    fun canShowNow(alert: DeadServerAlert?): Boolean {
        val rt = runtime.snapshot()
        return DeadServerAlertPolicy.canShow(alert, rt.serviceAlive, rt.generation, rt.serverKey, clock.elapsedRealtimeMs())
    }

    private fun isDismissed(alert: DeadServerAlert): Boolean {
        val key = DeadServerAlertPolicy.persistableDismissalKey(alert.key)
        return if (key != null) {
            // If reading the persisted set throws, the alert counts as not dismissed.
            try { key in dismissals.persisted() } catch (e: Exception) { false }
        } else {
            sessionDismissed.get() == (alert.key to alert.generation)
        }
    }

    /**
     * Callers hold lock, so state and sink notifications change in the same order.
     */
    private fun publish(alert: DeadServerAlert?) {
        state.set(alert)
        sink.onAlertChanged(alert)
    }

    private fun mark(event: String, alert: DeadServerAlert, curGen: Long, cls: String, streak: Int, reason: String) {
        log.w(marker(event, alert, curGen, cls, streak, clock.elapsedRealtimeMs(), reason))
    }

    companion object {
        @JvmStatic fun marker(
            event: String, alert: DeadServerAlert, curGen: Long, cls: String,
            streak: Int, nowMs: Long, reason: String,
        ): String {
            val age = DeadServerAlertPolicy.ageMs(alert, nowMs)
            return "DEADALERT $event gen=${alert.generation} curGen=$curGen key=${alert.key} cls=$cls streak=$streak ageMs=$age reason=$reason"
        }
    }
}
