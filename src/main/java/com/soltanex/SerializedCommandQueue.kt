/*
 * Runs submitted commands one at a time, in submission order, on a single named daemon thread;
 * submit returns false instead of throwing once the queue has been closed.
 */
package com.soltanex

import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class SerializedCommandQueue(threadName: String) : AutoCloseable {
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, threadName).apply { isDaemon = true }
    }

    fun submit(command: () -> Unit): Boolean {
        return try {
            executor.execute { command() }
            true
        } catch (_: RejectedExecutionException) {
            false
        }
    }

    override fun close() {
        // Interrupts a running command and discards commands still queued.
        executor.shutdownNow()
    }
}
