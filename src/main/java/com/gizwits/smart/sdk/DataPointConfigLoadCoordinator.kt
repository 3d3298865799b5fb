package com.gizwits.smart.sdk

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Loads a product's data point config text until a valid one is found. Devices of the same
 * product key wait on one lock, so only one of them loads at a time and the others then find the
 * repository's cached text. An invalid text is invalidated before the next attempt; the waits
 * between attempts double from 1 s up to 30 s.
 */
internal class DataPointConfigLoadCoordinator(
    private val initialDelayMillis: Long = 1000L,
    private val maxDelayMillis: Long = 30_000L,
) {
    private val locks = mutableMapOf<String, Mutex>()

    private fun lockOf(key: String): Mutex = synchronized(locks) { locks.getOrPut(key) { Mutex() } }

    suspend fun await(
        key: String,
        load: suspend (String) -> String?,
        isValid: (String) -> Boolean,
        invalidate: suspend (String) -> Unit,
        onRetry: (attempt: Int, delayMillis: Long) -> Unit,
    ): String {
        var attempt = 0
        var delayMillis = initialDelayMillis
        while (true) {
            val text = lockOf(key).withLock {
                val loaded = load(key)
                if (loaded != null && !isValid(loaded)) {
                    invalidate(key)
                    null
                } else {
                    loaded
                }
            }
            if (text != null) {
                return text
            }
            attempt++
            onRetry(attempt, delayMillis)
            delay(delayMillis)
            delayMillis = (delayMillis * 2).coerceAtMost(maxDelayMillis)
        }
    }
}

internal val dataPointConfigLoadCoordinator = DataPointConfigLoadCoordinator()
