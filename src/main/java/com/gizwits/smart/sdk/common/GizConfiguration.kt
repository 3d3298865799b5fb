/*
 * Holds the app credentials, product list, server choice and request options for the SDK, and
 * picks a regional server from the device locale. The private primary constructor takes nullable
 * encryption and version fields, so instances built by Gson still expose defaults through the
 * getters. The two public constructors fill those fields and resolve serverInfo, falling back to
 * getDefaultServer when none is given. The companion keeps three server entries and two product
 * key lists for membership checks. The lookup methods scan productInfos linearly.
 */
package com.gizwits.smart.sdk.common

import com.gizwits.smart.sdk.log.GizLog
import com.google.gson.annotations.SerializedName
import java.util.Locale

class GizConfiguration private constructor(
    @SerializedName("appID")
    val appID: String,
    @SerializedName("appSecret")
    val appSecret: String,
    @SerializedName("productInfos")
    val productInfos: List<ProductInfoStruct>,
    // Nullable because Gson may leave these unset; the getters below fall back to defaults.
    @SerializedName("enableRequestEncryption")
    private var requestEncryptionEnabled: Boolean?,
    @SerializedName("appVersion")
    private var configuredAppVersion: String?
) {
    /**
     * This form turns request encryption on and leaves the app version empty.
     */
    constructor(
        appID: String,
        appSecret: String,
        productInfos: List<ProductInfoStruct>,
        serverInfo: ServerInfoStruct?
    ) : this(appID, appSecret, productInfos, true, "") {
        // The primary constructor, including the serverInfo initializer to null, runs before this
        // body, so this assignment is not overwritten.
        this.serverInfo = serverInfo ?: getDefaultServer()
        GizLog.logger.d("GizSDK run in: ${this.serverInfo?.toString()}")
    }

    constructor(
        appID: String,
        appSecret: String,
        productInfos: List<ProductInfoStruct>,
        serverInfo: ServerInfoStruct?,
        enableRequestEncryption: Boolean,
        appVersion: String
    ) : this(appID, appSecret, productInfos, enableRequestEncryption, appVersion) {
        this.serverInfo = serverInfo ?: getDefaultServer()
        GizLog.logger.d("GizSDK run in: ${this.serverInfo?.toString()}")
    }

    /**
     * Only the public constructors apply the default server. An instance deserialized by Gson
     * keeps whatever the JSON holds here, possibly null.
     */
    @SerializedName("serverInfo")
    var serverInfo: ServerInfoStruct? = null

    /**
     * A missing JSON value means encryption stays enabled.
     */
    val enableRequestEncryption: Boolean
        get() = requestEncryptionEnabled ?: true

    val appVersion: String
        get() = configuredAppVersion ?: ""

    companion object {
        private val usApi = ServerInfoStruct("smart-spa-us-app.example")
        private val euApi = ServerInfoStruct("smart-spa-eu-app.example")
        private val cnApi = ServerInfoStruct("smart-spa-cn-app.example")

        private val GIZWITS_CLOUD_PRODUCTS = listOf(
            "8bc1c03fc3d64204b9925591664b5c20",
            "fbc861733103419b9c2a09c71584cfe5",
            "99763dc38ea64178a71b509efbbb17ed",
            "d3ac9226d983470284b5d133cf4fd6b4",
            "3d718ac2d47f45778e591614ced793da",
            "095d319378614b7d81663c812f207288",
            "ddb34fb0df8d4f75b3633d5277f82bb1"
        )

        private val QINGKE_PRODUCTS = listOf(
            "T53NN8",
            "FTEW0E",
            "F12D9Q",
            "T8HDVS"
        )

        private fun getCountryCode(): String? {
            val locale = Locale.getDefault()
            return locale.country
        }

        // Picks the regional server for the device locale's country, defaulting to the US one.
        fun getDefaultServer(): ServerInfoStruct {
            val countryCode = getCountryCode()
            GizLog.logger.d("current country: %s", countryCode)
            // The match ignores case, and the first entry wins. For example, a locale country "DE"
            // matching an entry "de" whose server is "eu" yields euApi.
            val country = GizCityData.data.firstOrNull {
                it.countryCode.lowercase(Locale.ROOT) == countryCode?.lowercase(
                    Locale.ROOT
                )
            }
            GizLog.logger.d("use server: %s", country?.server)
            // An unknown server label, or no matching country, falls back to usApi.
            return country?.let {
                when (it.server) {
                    "cn" -> {
                        cnApi
                    }
                    "eu" -> {
                        euApi
                    }
                    "us" -> {
                        usApi
                    }
                    else -> {
                        usApi
                    }
                }
            } ?: usApi
        }

        /**
         * Membership is exact and case-sensitive.
         */
        fun isGizwitsCloudProduct(productKey: String): Boolean {
            return GIZWITS_CLOUD_PRODUCTS.contains(productKey)
        }

        fun isQingKeProduct(productKey: String): Boolean {
            return QINGKE_PRODUCTS.contains(productKey)
        }
    }

    /**
     * Each of these lookups returns the first match or null, so a duplicate key later in the list
     * is never returned.
     */
    fun getProductWithShotProductKey(shotProductKey: String): ProductInfoStruct? =
        productInfos.find { it.shotProductKey == shotProductKey }

    fun getProductWithProductKey(productKey: String): ProductInfoStruct? =
        productInfos.find { it.productKey == productKey }

    fun getProductWithCmbDeviceTypeId(cmbDeviceTypeId: String): ProductInfoStruct? =
        productInfos.find { it.cmbDeviceTypeId == cmbDeviceTypeId }
}
