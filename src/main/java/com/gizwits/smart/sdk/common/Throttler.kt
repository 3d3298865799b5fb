package com.gizwits.smart.sdk.common

/**
 * Runs a block at most once per interval: a call within intervalMillis of the last run is dropped,
 * not delayed. The clock is System.nanoTime, so it advances with real time.
 */
class Throttler(private val intervalMillis: Long) {
    private var lastRunNanos: Long? = null

    @Synchronized
    fun throttle(block: () -> Unit) {
        val now = System.nanoTime()
        val last = lastRunNanos
        if (last != null && now - last < intervalMillis * 1_000_000) {
            return
        }
        lastRunNanos = now
        block()
    }
}
