package com.gizwits.smart.sdk

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.startup.InitializationProvider
import android.provider.Settings
import androidx.test.platform.app.InstrumentationRegistry
import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.sdk.common.ProductInfoStruct
import com.gizwits.smart.sdk.common.ServerInfoStruct
import com.gizwits.smart.stubs.openapi.OpenApiServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Does the host app's part for tests: runs the manifest's InitializationProvider once per JVM (the
 * SDK's objects live as long as the process, as in an app) and builds configurations.
 */
object TestHost {
    const val PRODUCT_KEY = "0123456789abcdef0123456789abcdef"
    const val PRODUCT_SECRET = "fedcba9876543210fedcba9876543210"

    /**
     * A product's data-point config with each attr's position in the status block (as device
     * stand-ins need it): bool, enum, numbers with ratio/addition, binary, a read-only number and an alert.
     */
    const val DATA_POINT_CONFIG = """{"name": "Lamp", "product_key": "$PRODUCT_KEY", "entities": [{"display_name": "main", "attrs": [
        {"id": 0, "name": "power", "data_type": "bool", "type": "status_writable", "position": {"byte_offset": 0, "bit_offset": 0, "len": 1, "unit": "bit"}},
        {"id": 1, "name": "mode", "data_type": "enum", "type": "status_writable", "enum": ["auto", "cool", "heat"], "position": {"byte_offset": 0, "bit_offset": 1, "len": 2, "unit": "bit"}},
        {"id": 2, "name": "level", "data_type": "uint8", "type": "status_writable", "uint_spec": {"min": 0, "max": 100, "ratio": 1, "addition": 0}, "position": {"byte_offset": 1, "bit_offset": 0, "len": 1, "unit": "byte"}},
        {"id": 3, "name": "target_temp", "data_type": "uint16", "type": "status_writable", "uint_spec": {"min": 0, "max": 200, "ratio": 0.5, "addition": -20}, "position": {"byte_offset": 2, "bit_offset": 0, "len": 2, "unit": "byte"}},
        {"id": 4, "name": "pattern", "data_type": "binary", "type": "status_writable", "position": {"byte_offset": 4, "bit_offset": 0, "len": 4, "unit": "byte"}},
        {"id": 5, "name": "temp", "data_type": "uint16", "type": "status_readonly", "uint_spec": {"min": 0, "max": 400, "ratio": 0.5, "addition": -40}, "position": {"byte_offset": 8, "bit_offset": 0, "len": 2, "unit": "byte"}},
        {"id": 6, "name": "overheat", "data_type": "bool", "type": "alert", "position": {"byte_offset": 10, "bit_offset": 0, "len": 1, "unit": "bit"}}]}]}"""

    private var started = false

    /**
     * Runs the initializers on the main thread, as an app does (LooperMode INSTRUMENTATION_TEST
     * tests run on another thread), and points the Wi-Fi's DHCP info at loopback, where LAN
     * discovery then broadcasts.
     */
    fun start() {
        if (!started) {
            // Robolectric has no "AndroidKeyStore"; the SDK makes its key pair in the initializer.
            TestAndroidKeyStore.install()
            val setup = { Robolectric.setupContentProvider(InitializationProvider::class.java) }
            if (Looper.myLooper() == Looper.getMainLooper()) setup() else InstrumentationRegistry.getInstrumentation().runOnMainSync { setup() }
            val wifiManager = GizSDKManagerImpl.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            shadowOf(wifiManager).setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0100007f; netmask = -1 })
            started = true
        }
    }

    fun configuration(server: String? = "127.0.0.1:1") = GizConfiguration(
        "appId0123456789",
        "appSecret0123456",
        listOf(ProductInfoStruct(PRODUCT_KEY, PRODUCT_SECRET)),
        server?.let { ServerInfoStruct(it) },
    )

    /**
     * From the start against [cloud]: the cloud knows this app and product (with [dataPointConfig]
     * when given), and the SDK is registered with them.
     */
    fun register(cloud: OpenApiServer, dataPointConfig: String? = null) {
        start()
        val configuration = configuration(cloud.host)
        cloud.addApp(configuration.appID, configuration.appSecret)
        cloud.addProduct(PRODUCT_KEY, PRODUCT_SECRET)
        dataPointConfig?.let { cloud.putDataPointConfig(PRODUCT_KEY, it) }
        GizSDKManager.initSDK(configuration)
    }

    /** [register], then the phone (ANDROID_ID [androidId]) signed in anonymously. */
    fun signInAnonymously(cloud: OpenApiServer, androidId: String, dataPointConfig: String? = null) {
        register(cloud, dataPointConfig)
        Settings.Secure.putString(GizSDKManagerImpl.applicationContext.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        runBlocking { GizSDKManager.getUserManager().loginByAnonymous().getOrThrow() }
    }
}
