/*
 * Public entry point that forwards each call to GizSDKManagerImpl. It logs the start and end of
 * initSDK, cleanCache and feedback, including their parameters or result.
 */
package com.gizwits.smart.sdk

import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.sdk.log.GizLog

object GizSDKManager {

    /**
     * The log lines bracket the call, so an exception from the initSDK call leaves the start entry
     * without an end entry.
     */
    fun initSDK(configuration: GizConfiguration) {
        GizLog.logger.i("SDK Init Start. params: $configuration")
        GizSDKManagerImpl.initSDK(configuration)
        GizLog.logger.i("SDK Init End.")
    }

    fun setDebug(debug: Boolean) {
        GizSDKManagerImpl.setDebug(debug)
    }

    val configuration: GizConfiguration
        get() = GizSDKManagerImpl.configuration

    /**
     * The result is exposed as the GizDevice interface, not the implementation type.
     */
    fun getRegisteredDevice(id: String): GizDevice? {
        return GizSDKManagerImpl.getRegisteredDevice(id)
    }

    /**
     * Returns whatever user manager GizSDKManagerImpl currently holds, without checking
     * registration here.
     */
    fun getUserManager() = GizSDKManagerImpl.userManager

    val isRegistered : Boolean
        get() = GizSDKManagerImpl.isRegistered

    fun deregister() {
        return GizSDKManagerImpl.deregister()
    }

    /**
     * Returns the product's data point configuration as a raw string, or null.
     */
    suspend fun getProductDataPointConfig(productKey: String): String? {
        return GizSDKManagerImpl.getProductDataPointConfig(productKey)
    }

    suspend fun cleanCache(): Result<Unit> {
        GizLog.logger.i("cleanCache Start.")
        val result = GizSDKManagerImpl.cleanCache()
        GizLog.logger.i("cleanCache End. result: $result")
        return result
    }

    suspend fun feedback(uploadLog: Boolean, contact: String, content: String): Result<Unit> {
        // The contact and content text are written into the log as given.
        GizLog.logger.i("feedback Start. params: uploadLog:$uploadLog, contact:$contact, content:$content")
        val result = GizSDKManagerImpl.feedback(uploadLog, contact, content)
        GizLog.logger.i("feedback End. result: $result")
        return result
    }

}
