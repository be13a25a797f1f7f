package com.soltanex

import kotlin.jvm.JvmStatic

/**
 * Helpers for the warm-idle recovery outcome. Tun counter growth is an advisory
 * signal only; the recovery outcome itself is decided by the probe.
 */
object HysteriaWarmRecoveryEvidence {
  /** Advisory TUN-counter growth: the raw rx counter strictly grew across the
   * recovery window. A negative baseline is never growth. */
  @JvmStatic
  fun tunBytesGrew(rxBaseline: Long, rxNow: Long): Boolean =
    rxBaseline >= 0L && rxNow > rxBaseline

  /** Returns [probeOk] unchanged. [rxBaseline]/[rxNow] are accepted but never
   * affect the outcome. */
  @JvmStatic
  fun recovered(probeOk: Boolean, rxBaseline: Long, rxNow: Long): Boolean = probeOk
}
