/*
 * Keeps one device object per identity while the SDK is registered. initialize must run before
 * registerDevice, because new devices are created as children of managerJob. registerDevice checks
 * registration and, unless told not to, the product key, then returns the cached device or creates
 * one and indexes it in both maps. getRegisteredDevice looks devices up by id. The public
 * operations synchronize on this object, and deregister tells each device to deregister before
 * emptying both maps.
 */
package com.gizwits.smart.sdk

import com.gizwits.smart.sdk.core.identity.DeviceMac

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

internal object GizDeviceManager {
    private var managerScope: CoroutineScope? = null
    private lateinit var managerJob: Job
    internal fun initialize(parentJob: Job) {
        // As a SupervisorJob child of parentJob, a failing child does not cancel its siblings or
        // this job, while cancelling parentJob still cancels it.
        managerJob = SupervisorJob(parentJob)
        managerScope = CoroutineScope(managerJob)
    }

    private val deviceCacheMap: MutableMap<String, GizDeviceImpl> = mutableMapOf()
    /**
     * Keyed by DeviceMac.identityKey, which is computed from the mac as given, while
     * deviceCacheMap uses the uppercased id.
     */
    private val deviceIdentityMap: MutableMap<String, GizDeviceImpl> = mutableMapOf()

    @Synchronized
    internal fun deregister() {
        // This walks only the cache map, so each device deregisters once even though it also sits
        // in the identity map.
        deviceCacheMap.forEach { (_, device) ->
            device.deregister()
        }
        deviceCacheMap.clear()
        deviceIdentityMap.clear()
    }

    @Synchronized
    fun registerDevice(
        productKey: String, mac: String, isValidateProductKey: Boolean = true
    ): GizDeviceImpl? {
        if (!GizSDKManagerImpl.isRegistered) {
            return null
        }
        if (isValidateProductKey && !GizSDKManagerImpl.isValidProductKey(productKey)) return null
        val recoveredMac = mac.uppercase(Locale.ROOT)
        val identityKey = DeviceMac.identityKey(mac, productKey)
        var device = deviceIdentityMap[identityKey]
        // 同一身份键的设备只创建一次，之后复用已有实例
        if (device == null) {
            // For example, mac "ab:cd" with product key "pk1" gives the id "AB:CDpk1".
            val id = recoveredMac + productKey
            device = GizDeviceImpl(
                managerJob, id, productKey, recoveredMac
            )
            deviceCacheMap[id] = device
            deviceIdentityMap[identityKey] = device
        }
        return device
    }

    @Synchronized
    fun getRegisteredDevice(id: String): GizDeviceImpl? {
        if (!GizSDKManagerImpl.isRegistered) {
            return null
        }
        return deviceCacheMap[id]
    }

    private fun hash(vararg params: Any?): Int {
        // Sum the hash codes of all non-null input parameters
        return params.sumOf { it?.hashCode() ?: 0 }
    }

}
