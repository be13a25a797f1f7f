/*
 * Counts consecutive SERVER_SUSPECT signals for one key and generation; shouldRaise compares that
 * count with the policy threshold.
 */
package com.soltanex.neon

class DeadServerSuspectStreak {
    private var streak = 0
    private var key = ""
    private var generation = -1L

    @Synchronized
    fun observe(signal: DeadServerSignal, key: String, generation: Long): Int {
        if (key != this.key || generation != this.generation) {
            this.key = key
            this.generation = generation
            streak = 0
        }
        // Any other signal, or an empty key, resets to 0; e.g. three suspects then HEALTHY returns
        // 1, 2, 3, 0.
        streak = if (signal == DeadServerSignal.SERVER_SUSPECT && key.isNotEmpty()) streak + 1 else 0
        return streak
    }

    @Synchronized
    fun reset() { streak = 0 }

    @Synchronized
    fun shouldRaise(): Boolean = streak >= DeadServerAlertPolicy.REQUIRED_SUSPECT_STREAK
}
