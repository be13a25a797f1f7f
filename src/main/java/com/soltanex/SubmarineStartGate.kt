package com.soltanex

// Ожидание старта сервиса: решает, ждать дальше или проверять самим.
object SubmarineStartGate {
    // Окно ожидания старта по умолчанию.
    const val BUDGET_MS = 20_000L
    // Интервал опроса состояния.
    const val POLL_MS = 200L

    // Окно ожидания старта для гейта SUBMARINE.
    const val SUBMARINE_BUDGET_MS = 28_000L

    @JvmStatic
    fun budgetMs(gate: String): Long =
        if (gate == "SUBMARINE") SUBMARINE_BUDGET_MS else BUDGET_MS

    /**
     * Три параллельные проверки для submarine-транспортов, для остальных — одна.
     */
    @JvmStatic
    fun commitParallelProbes(transport: String?): Int =
        if (transport != null && transport.startsWith("submarine")) 3 else 1

    enum class Decision { WAIT, SERVICE_CONNECTED, OWN_CHECK }

    /**
     * States where the service has stopped trying. They end the wait only after our own start was
     * seen.
     */
    private val terminal = setOf(
        ConnectionProgress.OFF,
        ConnectionProgress.RETRYING,
        ConnectionProgress.WAITING_PHYSICAL,
        ConnectionProgress.FAILED,
    )

    // Старт считается своим, если видели промежуточное состояние или сменилось поколение.
    @JvmStatic
    fun decide(
        baseline: VpnProgressState.Snapshot,
        current: VpnProgressState.Snapshot,
        sawInFlight: Boolean,
        elapsedMs: Long,
        budgetMs: Long = BUDGET_MS,
    ): Decision {
        val ownStart = sawInFlight || current.generation != baseline.generation
        return when {
            // An old CONNECTED from before the wait counts only when this start is ours. Otherwise
            // a stale state would end the wait early.
            current.progress == ConnectionProgress.CONNECTED &&
                (ownStart || baseline.progress != ConnectionProgress.CONNECTED) ->
                Decision.SERVICE_CONNECTED
            ownStart && current.progress in terminal -> Decision.OWN_CHECK
            // When the budget runs out, checking ourselves wins even without evidence of our own
            // start.
            elapsedMs >= budgetMs -> Decision.OWN_CHECK
            else -> Decision.WAIT
        }
    }
}
