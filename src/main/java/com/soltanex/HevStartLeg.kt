package com.soltanex

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * One HEV start leg within a recovery episode; the leg owns exactly one
 * verdict, claimed by CAS.
 */
class HevStartLeg private constructor(val episode: Long, val id: Long) {
    /**
     * Starts false and only takeVerdict sets it; nothing resets it, so the verdict is one-shot.
     */
    private val verdict = AtomicBoolean(false)

    /**
     * Claims the leg's single verdict: true for exactly one caller of the
     * whole leg's lifetime.
     */
    fun takeVerdict(): Boolean = verdict.compareAndSet(false, true)

    fun verdictTaken(): Boolean = verdict.get()

    override fun toString(): String = "leg=$id episode=$episode taken=${verdict.get()}"

    companion object {
        /**
         * Shared by every episode, so leg ids start at 1 and never repeat within the process.
         */
        private val sequence = AtomicLong(0)

        @JvmStatic
        fun open(episode: Long): HevStartLeg = HevStartLeg(episode, sequence.incrementAndGet())
    }
}
