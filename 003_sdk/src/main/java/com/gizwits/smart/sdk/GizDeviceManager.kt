/*
 * Caches devices, one object per device key, under a supervisor job that is a child of the job
 * passed to initialize. initialize must run first, because registerDevice reads the lateinit job.
 * Registration also needs GizSDKManagerImpl to report the SDK as registered. Lookup, creation and
 * teardown run under the object's lock.
 */
package com.gizwits.smart.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

object GizDeviceManager {
    private lateinit var managerJob: Job
    private lateinit var managerScope: CoroutineScope

    internal fun initialize(parentJob: Job) {
        // A SupervisorJob keeps one failing device coroutine from cancelling the others or the
        // parent.
        managerJob = SupervisorJob(parentJob)
        managerScope = CoroutineScope(managerJob)
    }

    private val deviceCacheMap = mutableMapOf<String, GizDeviceImpl>()

    /**
     * Deregisters every cached device, then empties the cache, so a later registerDevice creates
     * fresh objects.
     */
    @Synchronized
    internal fun deregister() {
        deviceCacheMap.forEach { (_, device) ->
            device.deregister()
        }
        deviceCacheMap.clear()
    }

    @Synchronized
    fun registerDevice(productKey: String, mac: String, isValidateProductKey:Boolean = true): GizDeviceImpl? {
        if (!GizSDKManagerImpl.isRegistered()) {
            return null
        }
        if (isValidateProductKey && !GizSDKManagerImpl.isValidProductKey(productKey)) {
            return null
        }
        // The MAC is upper-cased before it goes into the key. For example, mac "aabb" with key
        // "pk" becomes id "AABBpk", which matches the id for mac "AABB".
        val recoveredMac = mac.uppercase()
        val deviceId = recoveredMac + productKey
        var device = deviceCacheMap[deviceId]
        // Repeated calls with the same key return the cached instance, not a new device.
        if (device == null) {
            device = GizDeviceImpl(managerJob, deviceId, productKey, recoveredMac)
            deviceCacheMap[deviceId] = device
        }
        return device
    }

    @Synchronized
    fun getRegisteredDevice(id: String): GizDeviceImpl? {
        if (!GizSDKManagerImpl.isRegistered()) {
            return null
        }
        return deviceCacheMap[id]
    }

    private fun hash(vararg params: Any?): Int {
        var sum = 0
        for (param in params) {
            sum += param.hashCode()
        }
        return sum
    }
}
