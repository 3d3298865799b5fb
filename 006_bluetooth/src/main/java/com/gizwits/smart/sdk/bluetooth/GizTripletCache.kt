/*
 * Resolves the BLE key for a product and device MAC. It first returns null when the product is not
 * in the SDK configuration. It then checks a private SharedPreferences cache keyed by product key
 * plus the canonical lowercase MAC. On a miss, ONE_PRODUCT_KEY products get a key derived locally,
 * and other types fetch the key from the open API and cache it. removeCache deletes an entry using
 * the same key format.
 */
package com.gizwits.smart.sdk.bluetooth

import android.content.Context
import androidx.core.content.edit
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.common.AuthenticationMethodEnum
import com.gizwits.smart.sdk.core.identity.DeviceMac
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.extend.sha256
import com.gizwits.smart.sdk.log.GizLog
import java.util.Locale

/**
 * @Desc ble密钥缓存
 */
internal object GizTripletCache {

    private val openApiDataSource = OpenApiDataSource.getInstance()
    private val key = "GizTripletCacheKey"

    suspend fun get(productKey: String, mac: String, type: AuthenticationMethodEnum): String? {
        // The product lookup runs before the cache check, so an unconfigured product gets null
        // even when a key for it is cached.
        val productConfig =
            GizSDKManager.configuration.getProductWithProductKey(productKey) ?: return null
        // Canonicalizing and then lowercasing gives the same MAC spelling for cache lookups, key
        // derivation and removeCache.
        val lowerMac = DeviceMac.canonicalize(mac).lowercase()

        val cacheData = getCache(productKey, lowerMac)
        if (cacheData != null) {
            return cacheData
        }

        GizLog.logger.i("authenticationMethod $type")
        // The locally derived key is the first 32 characters of the sha256() of shot product key,
        // MAC and lowercased secret joined by "+". It is never written to the cache.
        return if (type == AuthenticationMethodEnum.ONE_PRODUCT_KEY) {
            val shotProductKey = productConfig.shotProductKey
            "$shotProductKey+$lowerMac+${productConfig.productSecret.lowercase(Locale.getDefault())}".sha256()
                .substring(0, 32)
        } else {
            // A failed request becomes null through getOrNull. Nothing is cached in that case, so
            // the next call asks the server again.
            val response = openApiDataSource.getBleKey(lowerMac, productKey).getOrNull()
            if (response == null){
              GizLog.logger.e("ble key is null, get ble key error")
            }
            response?.let {
                setCache(productKey, lowerMac, response.secretKey)
            }
            response?.secretKey
        }
    }

    private fun setCache(productKey: String, mac: String, bleKey: String) {
        val sharedPreferences =
            GizSDKManagerImpl.applicationContext.getSharedPreferences(key, Context.MODE_PRIVATE)

        sharedPreferences.edit {
            // The entry key is a plain concatenation with no separator. The MAC must already be
            // canonical and lowercase to match getCache.
            val value = productKey + mac
            putString(value, bleKey)
        }
    }

    private fun getCache(productKey: String, mac: String): String? {
        val value = productKey + mac
        val sharedPreferences =
            GizSDKManagerImpl.applicationContext.getSharedPreferences(key, Context.MODE_PRIVATE)
        return sharedPreferences.getString(value, null)
    }

    internal fun removeCache(productKey: String, mac: String) {
        val sharedPreferences =
            GizSDKManagerImpl.applicationContext.getSharedPreferences(key, Context.MODE_PRIVATE)
        sharedPreferences.edit {
            // Unlike setCache and getCache, this function canonicalizes the MAC itself, so callers
            // may pass it in any form.
            val value = DeviceMac.canonicalize(mac).lowercase()
            remove(productKey + value)
        }
    }
}
