package com.altatix.sourceparser

import java.util.concurrent.Semaphore

/**
 * Bounds how many parses run at once in the process. A running parse cannot be interrupted, so a
 * caller waits its turn here instead of adding one more parse to the ones already running.
 */
object ParseLimit {
    private val permits = Semaphore(Runtime.getRuntime().availableProcessors().coerceAtLeast(1))

    /** Runs [block] once a parse may start, and returns its value. */
    fun <T> run(block: () -> T): T {
        permits.acquire()
        try {
            return block()
        } finally {
            permits.release()
        }
    }
}
