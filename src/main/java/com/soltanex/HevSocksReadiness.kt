package com.soltanex

/**
 * One bound for the local HEV SOCKS5 readiness probe.
 */
object HevSocksReadiness {
    /** Default local-SOCKS budget. */
    const val DEFAULT_BUDGET_MS: Long = 7_000L

    /** Local-SOCKS budget when BOAT is active. */
    const val BOAT_BUDGET_MS: Long = 15_000L

    /**
     * BOAT more than doubles the wait: true gives 15000 ms, false gives 7000 ms.
     */
    @JvmStatic
    fun budgetMs(boat: Boolean): Long = if (boat) BOAT_BUDGET_MS else DEFAULT_BUDGET_MS

    /**
     * `HEV_SOCKS_READINESS stage=<stage> generation=N budget_ms=M
     * elapsed_ms=E result=<result>`
     */
    @JvmStatic
    fun marker(stage: String, generation: Long, budgetMs: Long, elapsedMs: Long, result: String): String =
        "HEV_SOCKS_READINESS stage=$stage generation=$generation budget_ms=$budgetMs " +
            "elapsed_ms=$elapsedMs result=$result"
}
