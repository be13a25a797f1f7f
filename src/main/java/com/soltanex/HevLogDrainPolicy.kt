package com.soltanex

import kotlin.jvm.JvmStatic

object HevLogDrainPolicy {
    const val BATCH_SIZE = 512
    const val MAX_PASSES = 16
    /**
     * Caps one drain at 512 * 16 = 8192 records, and shouldContinue stops at pass 16.
     */
    const val MAX_RECORDS = BATCH_SIZE * MAX_PASSES

    // Keep draining while under the pass limit and the last batch came back full.
    @JvmStatic
    fun shouldContinue(completedPasses: Int, lastBatchSize: Int): Boolean =
        completedPasses in 1 until MAX_PASSES && lastBatchSize >= BATCH_SIZE
}
