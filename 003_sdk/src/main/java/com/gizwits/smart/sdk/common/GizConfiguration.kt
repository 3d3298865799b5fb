/*
 * Holds an app's ID, secret and product list, and decides which API server the SDK uses. When no
 * server info is passed in, init computes one from the default locale's country. It matches that
 * country against the GizCityData table and maps the country's server tag to one of three preset
 * entries. Companion helpers test product keys against two fixed lists, and instance lookups find
 * a configured product by either key form.
 */
package com.gizwits.smart.sdk.common

import com.gizwits.smart.sdk.log.GizLog
import com.google.gson.annotations.SerializedName
import java.util.Locale
import timber.log.Timber

/**
 * APP 配置
 */
class GizConfiguration(
    @SerializedName("appID")
    val appID: String,
    @SerializedName("appSecret")
    val appSecret: String,
    @SerializedName("productInfos")
    val productInfos: List<ProductInfoStruct>,
    serverInfo: ServerInfoStruct?,
) {

    @SerializedName("serverInfo")
    var serverInfo: ServerInfoStruct? = null

    /**
     * The constructor parameter shadows the property, so this assignment is what fills it. A null
     * argument becomes the locale-derived server, so serverInfo is non-null after construction
     * even though its type is nullable.
     */
    init {
        this.serverInfo = serverInfo ?: defaultServer
        GizLog.logger.d("GizSDK run in: " + this.serverInfo.toString())
    }

    companion object {

        private val usApi: ServerInfoStruct =
            ServerInfoStruct(
                "usapi.gizwits.com",
            )

        private val euApi: ServerInfoStruct =
            ServerInfoStruct(
                "euapi.gizwits.com",
            )

        private val cnApi: ServerInfoStruct =
            ServerInfoStruct(
                "cnapi.example",
                )

        // Picks the server region from the device locale's country; falls back to the US server
        val defaultServer: ServerInfoStruct
            get() {
                // The value is read fresh from Locale.getDefault() on every access, so a locale
                // change between two constructions can give different servers.
                val code = getCountryCode()
                GizLog.logger.d("current country: %s", code)
                // Both sides are lowercased, so the match ignores case: a locale country "DE"
                // matches a table entry "de". If the table lists a code twice, the first entry
                // wins.
                val country: Country? = GizCityData.data.firstOrNull {
                    it.countryCode.lowercase() == code?.lowercase()
                }
                GizLog.logger.d("use server: %s", country?.server)
                country?.let {
                    // A matched country whose server tag is not one of the three known values also
                    // ends on the US entry.
                    return when (it.server) {
                        "us" -> usApi
                        "eu" -> euApi
                        "cn" -> cnApi
                        else -> usApi
                    }
                }
                return usApi
            }

        private val GIZWITS_CLOUD_PRODUCTS: List<String> = listOf(
            "8bc1c03fc3d64204b9925591664b5c20",
            "fbc861733103419b9c2a09c71584cfe5",
            "99763dc38ea64178a71b509efbbb17ed",
            "d3ac9226d983470284b5d133cf4fd6b4",
            "3d718ac2d47f45778e591614ced793da",
            "095d319378614b7d81663c812f207288",
            "ddb34fb0df8d4f75b3633d5277f82bb1"
        )

        private val QINGKE_PRODUCTS: List<String> = listOf(
            "T53NN8",
            "FTEW0E",
            "F12D9Q",
            "T8HDVS",
        )

        private fun getCountryCode(): String? {
            return Locale.getDefault().country
        }

        /**
         * This is an exact, case-sensitive membership test against the fixed key list.
         */
        fun isGizwitsCloudProduct(productKey: String): Boolean {
            return GIZWITS_CLOUD_PRODUCTS.contains(productKey)
        }

        fun isQingKeProduct(productKey: String): Boolean {
            return QINGKE_PRODUCTS.contains(productKey)
        }
    }

    /**
     * Returns the first product in list order whose short key matches, or null when none does.
     */
    fun getProductWithShotProductKey(shotProductKey: String): ProductInfoStruct? {
        return productInfos.firstOrNull { it.shotProductKey == shotProductKey }
    }

    fun getProductWithProductKey(productKey: String): ProductInfoStruct? {
        return productInfos.firstOrNull { it.productKey == productKey }
    }

}
