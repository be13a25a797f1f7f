package com.soltanex

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.jvm.JvmStatic

/** In-process coordinator between warm verifications, which hold a single slot, and
 * exclusive teardowns, which wait for that slot to drain before running. */
object HysteriaWarmGate {
  const val DEFAULT_DRAIN_MS = 1000L
  const val EXCLUSIVE_DRAIN_MS = 250L

  @Volatile
  private var deferredFailure: Throwable? = null

  private val lock = ReentrantLock()
  private val idle = lock.newCondition()
  private var held = false
  // Number of exclusive admissions in force, and an epoch bumped by resetForTest so a
  // parked deferred teardown admitted before the reset does not run.
  private var teardowns = 0
  private var epoch = 0L

  // Serializes the teardown bodies run by deferred workers.
  private val deferredLock = ReentrantLock()

  /** Work run while the gate is held exclusively. */
  fun interface Teardown {
    fun run()
  }

  /** Check or action invoked by [run]. */
  fun interface Call {
    operator fun invoke(): Boolean
  }

  enum class Outcome { PASS, FAIL, SKIPPED, STALE }

  /** Admission decision of [runExclusive]/[tryRunExclusive]. [CLEAN] means
   * the bounded drain reached zero before the deadline and the work ran; [DEFERRED] means the
   * drain timed out and the work was scheduled on a worker thread; [ABORTED] means the drain
   * timed out and no work ran. */
  enum class Admission { CLEAN, DEFERRED, ABORTED }

  /** Whether the exclusive's work actually ran, and — on [DEFERRED] — a
   * handle to the worker thread running it. */
  class Exclusive(
    val admission: Admission,
    private val worker: Thread?,
  ) {
    val ran: Boolean get() = admission == Admission.CLEAN

    /** On [DEFERRED], waits for the scheduled teardown execution to settle.
     * Returns true when it settled, false if still in flight after [timeoutMs]
     * (or interrupted). On [CLEAN]/[ABORTED] there is nothing in flight. */
    fun awaitDeferred(timeoutMs: Long): Boolean {
      val t = worker ?: return true
      // A non-positive timeout only polls the worker and never joins.
      if (timeoutMs <= 0L) return !t.isAlive
      return try {
        t.join(timeoutMs)
        !t.isAlive
      } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
        false
      }
    }
  }

  /** Last failure thrown by a deferred teardown, if any. */
  @JvmStatic
  @get:JvmName("lastDeferredFailure")
  val lastDeferredFailure: Throwable? get() = deferredFailure

  /** Claims the verification slot without blocking. Returns false while the slot
   * is already held or while an exclusive teardown is in force. */
  @JvmStatic
  fun tryAcquire(): Boolean {
    lock.withLock {
      // A pending exclusive refuses new claims even while it is still draining, so drains are not
      // starved by fresh verifications.
      if (held || teardowns > 0) return false
      held = true
      return true
    }
  }

  /** Releases the verification slot and wakes any exclusive awaiting drain. Must
   * pair 1:1 with each successful [tryAcquire]. */
  @JvmStatic
  fun release() {
    lock.withLock {
      held = false
      idle.signalAll()
    }
  }

  /** True while a verification currently holds the slot. */
  @JvmStatic
  fun isHeld(): Boolean = lock.withLock { held }

  /** Waits for an in-flight verification to finish, bounded by [timeoutMs].
   * Returns true when the slot is free when control returns, false on deadline
   * or interrupt. */
  @JvmStatic
  fun awaitIdle(timeoutMs: Long): Boolean = lock.withLock { drain(timeoutMs) }

  /** Runs [work] exclusively: inline when the slot drains within [drainMs], otherwise on a
   * worker thread once the slot is released. */
  @JvmStatic
  fun runExclusive(drainMs: Long, work: Teardown): Exclusive = admitOrScheduleTeardown(drainMs, work, true)

  /** Like [runExclusive], but returns [Admission.ABORTED] without running [work] when the
   * drain times out. */
  @JvmStatic
  fun tryRunExclusive(drainMs: Long, work: Teardown): Exclusive = admitOrScheduleTeardown(drainMs, work, false)

  private fun admitOrScheduleTeardown(drainMs: Long, teardown: Teardown, defer: Boolean): Exclusive {
    var admittedEpoch = 0L
    var drained: Boolean
    lock.withLock {
      // The count rises before draining so that tryAcquire refuses new claims during the wait.
      teardowns++
      // Snapshot the admission epoch so a deferred worker can detect a reset.
      admittedEpoch = epoch
      drained = drain(drainMs)
    }
    if (drained) {
      try {
        teardown.run()
      } finally {
        // The claim is dropped even when the teardown throws, and the exception reaches the
        // caller.
        endExclusive()
      }
      return Exclusive(Admission.CLEAN, null)
    }
    if (!defer) {
      endExclusive()
      return Exclusive(Admission.ABORTED, null)
    }
    // Drain deadline expired: schedule the teardown on a worker instead of
    // running it. The exclusive stays held until the worker has finished,
    // so a fresh verification claims only after the teardown has executed.
    val worker = Thread({ awaitIdleThenRun(teardown, admittedEpoch) }, "vpnr-hywarm-teardown")
    worker.isDaemon = true
    try {
      worker.start()
    } catch (t: Throwable) {
      // The worker never started, so nothing else will balance the exclusive
      // claim taken above. Drop it before rethrowing.
      endExclusive()
      throw t
    }
    return Exclusive(Admission.DEFERRED, worker)
  }

  /** Deferred-teardown worker body. Parks until the slot is released, then runs
   * [teardown] unless the epoch changed or the slot is still held after an interrupt.
   * A failure is recorded for [lastDeferredFailure]. ALWAYS drops this teardown's
   * exclusive claim in `finally`. */
  private fun awaitIdleThenRun(teardown: Teardown, admittedEpoch: Long) {
    try {
      val proceed = lock.withLock {
        // Leaves on release, on a reset that bumps the epoch, or on interrupt. Spurious wakeups
        // re-check held.
        while (held && epoch == admittedEpoch) {
          try {
            idle.await()
          } catch (_: InterruptedException) {
            // Restore the interrupt status and stop parking.
            Thread.currentThread().interrupt()
            break
          }
        }
        // After an interrupt with the slot still held, the teardown is skipped but the claim is
        // still dropped.
        !held && epoch == admittedEpoch
      }
      if (proceed) {
        // This serializes deferred teardowns only. Inline CLEAN runs do not take this lock.
        deferredLock.withLock {
          try {
            teardown.run()
          } catch (t: Throwable) {
            // Keep the failure observable via lastDeferredFailure; the finally
            // below still balances the exclusive.
            deferredFailure = t
          }
        }
      }
    } finally {
      endExclusive()
    }
  }

  /** Bounded drain (lock held). Returns true when the slot is free,
   * false on deadline or interrupt. */
  private fun drain(timeoutMs: Long): Boolean {
    // 250 ms becomes 250,000,000 ns. A zero or negative timeout returns at once: true if the slot
    // is free, false if held.
    var leftNs = timeoutMs * 1_000_000L
    while (held) {
      if (leftNs <= 0L) return false
      try {
        leftNs = idle.awaitNanos(leftNs)
      } catch (_: InterruptedException) {
        // Restore the interrupt status rather than clearing it.
        Thread.currentThread().interrupt()
        return false
      }
    }
    return true
  }

  /** Ends one exclusive admission and wakes waiters once none remain. */
  private fun endExclusive() {
    lock.withLock {
      // The guard keeps the count from going negative when resetForTest zeroed it while an
      // admission was live.
      if (teardowns > 0) teardowns--
      if (teardowns == 0) {
        idle.signalAll()
      }
    }
  }

  /** True while at least one exclusive admission is in force. */
  @JvmName("isExclusive")
  @JvmStatic
  fun isExclusive(): Boolean = lock.withLock { teardowns > 0 }

  /** Runs one warm verification in the slot: SKIPPED when the slot is taken or an exclusive
   * is in force, STALE when [stillCurrent] reports false, otherwise the result of [warm]. */
  @JvmStatic
  fun run(stillCurrent: Call, warm: Call): Outcome {
    if (!tryAcquire()) return Outcome.SKIPPED
    try {
      if (!stillCurrent()) return Outcome.STALE
      // Re-checked because an exclusive may be admitted after tryAcquire succeeded, for example
      // while stillCurrent runs.
      if (isExclusive()) return Outcome.SKIPPED
      return if (warm()) Outcome.PASS else Outcome.FAIL
    } finally {
      // The slot is released on every path, including STALE, SKIPPED and exceptions from either
      // call.
      release()
    }
  }

  /** Test seam: clears process-scoped state between unit tests. */
  @JvmStatic
  fun resetForTest() {
    lock.withLock {
      held = false
      teardowns = 0
      // Parked workers compare against this epoch, so they wake, skip their teardown and drop
      // their claim.
      epoch++        // invalidate any stale deferred-teardown admission snapshot
      deferredFailure = null
      idle.signalAll()
    }
  }
}
