package com.soltanex

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Project-switch teardown wait.
 *
 * Two-stage wait:
 *   1) strict: intentional stop destroyed the service AND every runtime flag drained → DRAINED
 *   2) on timeout: re-drive stop once, then wait a bounded RELAXED window for either a
 *      confirmed drain OR a closed current TUN. Never unbounded.
 */
object ProjectSwitchTeardown {
  const val STRICT_WAIT_MS: Long = 20_000L
  const val RELAXED_WAIT_MS: Long = 10_000L
  const val POLL_MS: Long = 100L

  enum class Outcome {
    /** service destroyed, teardownPending clear, every liveness flag false. */
    DRAINED,
    /** service destroyed and current TUN closed; upstream/HEV liveness may remain. */
    TUN_CLOSED
  }

  @JvmStatic
  fun drained(
    destroyed: Boolean,
    teardownPending: Boolean,
    state: VpnRuntimeState.Snapshot
  ): Boolean =
    destroyed &&
      !teardownPending &&
      !state.stopping &&
      !state.tunActive &&
      !state.upstreamActive &&
      !state.hevActive

  /**
   * Weaker than drained: for the same inputs, drained always implies tunClosed.
   */
  @JvmStatic
  fun tunClosed(destroyed: Boolean, state: VpnRuntimeState.Snapshot): Boolean =
    destroyed && !state.tunActive

  /** Polls the injected checks; timeouts and poll interval are parameters. */
  suspend fun await(
    drained: () -> Boolean,
    tunClosed: () -> Boolean,
    redriveStop: () -> Unit,
    strictWaitMs: Long = STRICT_WAIT_MS,
    relaxedWaitMs: Long = RELAXED_WAIT_MS,
    pollMs: Long = POLL_MS,
    marker: (String) -> Unit = { line -> VpnLogger.w(line) }
  ): Outcome {
    // Null here can only mean timeout, because the block yields the non-null DRAINED.
    val strict = withTimeoutOrNull(strictWaitMs) {
      while (!drained()) delay(pollMs)
      Outcome.DRAINED
    }
    if (strict != null) return strict
    marker("PROJECT_SWITCH_TEARDOWN stage=strict_timeout action=redrive_stop")
    // Called exactly once, and only after the strict window expired.
    redriveStop()
    // Unlike the strict stage, this throws TimeoutCancellationException if neither check passes,
    // so the whole wait ends within strictWaitMs + relaxedWaitMs (30 s by default).
    return withTimeout(relaxedWaitMs) {
      while (true) {
        // Drained is checked first, so it wins when both conditions hold.
        if (drained()) return@withTimeout Outcome.DRAINED
        if (tunClosed()) return@withTimeout Outcome.TUN_CLOSED
        delay(pollMs)
      }
      @Suppress("UNREACHABLE_CODE") Outcome.DRAINED
    }.also { outcome -> marker("PROJECT_SWITCH_TEARDOWN stage=done outcome=${outcome.name.lowercase()}") }
  }
}
