package com.soltanex.neon

/**
 * The single recorded manual-terminal fact, bound to the server the alert is about and the
 * user-intent episode it belongs to. [raisedAtMs] is monotonic time from [ManualTerminalClock].
 */
data class ManualTerminalReceipt(
    val serverUid: String,
    val serverName: String,
    val intentEpisode: Long,
    val raisedAtMs: Long,
    val consecutive: Int = 1,
)
