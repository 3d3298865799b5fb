package com.gizwits.smart.sdk.mqtt

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Limits how many MQTT subscription operations run at once per [MqttService] instance.
 */
class MqttSubscriptionLimiter(maxConcurrent: Int = 4) {
    /**
     * maxConcurrent must be positive, because Semaphore rejects zero or negative permits.
     */
    private val semaphore = Semaphore(permits = maxConcurrent)

    /**
     * The permit is released even when block throws or is cancelled.
     */
    suspend fun <T> withSubscriptionPermit(block: suspend () -> T): T =
        semaphore.withPermit { block() }
}
