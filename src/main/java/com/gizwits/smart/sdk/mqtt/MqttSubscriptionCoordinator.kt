/*
 * Lazily creates one MqttSubscriptionLimiter per MqttService and returns the same limiter on later
 * calls.
 */
package com.gizwits.smart.sdk.mqtt

import java.util.WeakHashMap

/**
 * 按 MqttService 实例协调订阅流量。
 */
internal object MqttSubscriptionCoordinator {

    /**
     * Weak keys let an entry disappear once its service is unreachable.
     */
    private val limiters = WeakHashMap<MqttService, MqttSubscriptionLimiter>()

    @Synchronized
    fun limiterFor(service: MqttService): MqttSubscriptionLimiter {
        return limiters.getOrPut(service) { MqttSubscriptionLimiter() }
    }
}
