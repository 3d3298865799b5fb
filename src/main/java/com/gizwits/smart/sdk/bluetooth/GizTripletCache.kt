/*
 * Resolves the BLE key for a device identified by product key and MAC address. An unconfigured
 * product gives null before anything else is checked. Otherwise a SharedPreferences entry under
 * product key plus lowercased MAC wins if present. On a miss, ONE_PRODUCT_KEY derives the key
 * locally from a SHA-256 of the product settings. Any other method asks OpenApiDataSource and
 * stores the returned secretKey so later calls hit the cache. All three helpers open the same
 * private preferences file through GizSDKManagerImpl.applicationContext, which must be set before
 * any call.
 */
package com.gizwits.smart.sdk.bluetooth

import android.content.Context
import android.content.SharedPreferences

import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.common.AuthenticationMethodEnum
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.extend.sha256
import com.gizwits.smart.sdk.log.GizLog

internal object GizTripletCache {
    private val openApiDataSource = OpenApiDataSource.getInstance()
    private val key = "GizTripletCacheKey"

    suspend fun get(productKey: String, mac:String,type: AuthenticationMethodEnum): String?{
        val productConfig = GizSDKManager.configuration.getProductWithProductKey(productKey) ?: return null
        // Lowercasing makes "AA:01" and "aa:01" share one entry; setCache and getCache expect an
        // already lowercased MAC, while removeCache lowercases its own argument.
        val macLowercase = mac.lowercase()
        // A cached value is returned whatever the requested method is.
        getCache(productKey,macLowercase)?.let {
            return it
        }

        GizLog.logger.i("authenticationMethod $type")

        when(type){
            AuthenticationMethodEnum.ONE_PRODUCT_KEY -> {
                // The hash input is the three parts joined by "+", e.g.
                // "<shotProductKey>+aa:01+<lowercased secret>", and the result is cut to its first
                // 32 characters; this key is never cached, so it is recomputed on each call.
                val bleKey = (
                        productConfig.shotProductKey + "+" +
                        macLowercase + "+" +
                        productConfig.productSecret.lowercase()
                        ).sha256().substring(0,32)
                GizLog.logger.i("productKey generated")
                return bleKey
            }
            else  -> {
                // A failed request gives null, is logged and caches nothing, so the next call asks
                // the server again.
                openApiDataSource.getBleKey(macLowercase,productKey).getOrNull().also {
                    if (it == null) {
                        GizLog.logger.e("ble key is null, get ble key error")
                    }
                    it?.let {
                        setCache(productKey, macLowercase, it.secretKey)
                    }
                }.let {
                    return it?.secretKey
                }
            }
        }
    }

    private fun setCache(productKey: String, mac:String,bleKey:String){
        val sharedPreferences: SharedPreferences = GizSDKManagerImpl.applicationContext.getSharedPreferences(
            key, Context.MODE_PRIVATE)
        val edit = sharedPreferences.edit()
        edit.putString(productKey+mac,bleKey)
        // apply updates the in-memory preferences at once and writes to disk in the background.
        edit.apply()
    }

    private fun getCache(productKey: String, mac:String):String?{
        val sharedPreferences: SharedPreferences = GizSDKManagerImpl.applicationContext.getSharedPreferences(
            key, Context.MODE_PRIVATE)
        return sharedPreferences.getString(productKey+mac,null)
    }

    internal fun removeCache(productKey: String, mac:String){
        val sharedPreferences: SharedPreferences = GizSDKManagerImpl.applicationContext.getSharedPreferences(
            key, Context.MODE_PRIVATE)
        val edit = sharedPreferences.edit()
        edit.remove(productKey+mac.lowercase())
        edit.apply()
    }
}
