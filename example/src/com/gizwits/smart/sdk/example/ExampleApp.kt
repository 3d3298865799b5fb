package com.gizwits.smart.sdk.example

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import androidx.startup.InitializationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.sdk.common.ProductInfoStruct
import com.gizwits.smart.sdk.common.ServerInfoStruct
import com.gizwits.smart.sdk.core.data.model.UserState
import com.gizwits.smart.sdk.lan.lanCapability
import com.gizwits.smart.sdk.lan.subscribeLanDeviceList
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/**
 * The host app's part, run by Robolectric as the app (its main thread runs freely, as on a phone):
 * the manifest's InitializationProvider starts the SDK's initializers, then the app registers with a
 * configuration pointing at the stand-ins on this machine (-Dexample.server=host:port) and prints
 * what the SDK reports.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ExampleApp {

    @Test
    fun run() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // The phone's own id (anonymous login sends it) and its Wi-Fi network (LAN discovery
        // broadcasts there): loopback, where the stand-ins run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "example-device-01")
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0100007f; netmask = -1 })
        InstrumentationRegistry.getInstrumentation().runOnMainSync {
            Robolectric.setupContentProvider(InitializationProvider::class.java)
        }

        val server = System.getProperty("example.server", "127.0.0.1:8443")
        GizSDKManager.initSDK(
            GizConfiguration(
                appID = "exampleAppId0001",
                appSecret = "exampleSecret001",
                productInfos = listOf(ProductInfoStruct("0123456789abcdef0123456789abcdef", "fedcba9876543210fedcba9876543210")),
                serverInfo = ServerInfoStruct(server),
            )
        )
        val configuration = GizSDKManager.configuration
        println("isRegistered=${GizSDKManager.isRegistered}")
        println("configuration: appID=${configuration.appID} server=${configuration.serverInfo?.openAPIInfo} " +
            "productKeys=${configuration.productInfos.map { it.productKey }}")

        val users = GizSDKManager.getUserManager()
        println("loginByAnonymous: ${users.loginByAnonymous()}")
        println("user state: ${withTimeout(10_000) { users.subscribeUserState().first { it is UserState.Logged } }}")

        val device = withTimeout(15_000) { GizSDKManager.subscribeLanDeviceList().first { it.isNotEmpty() }.first() }
        println("LAN device: mac=${device.mac} did=${device.subscribeDeviceId().value}")
        withTimeout(15_000) { device.subscribeDataPointConfig().filterNotNull().first() }
        println("connect: ${device.lanCapability.connect()} status=${device.lanCapability.status}")
        println("sendDp: ${device.sendDp("power" to true, "level" to 42)}")
        println("getDp: ${device.lanCapability.getDp(null)}")
        println("device info: " + device.lanCapability.getDeviceInfo().map {
            "module ${it.moduleHardVersion}/${it.moduleSoftVersion} mcu ${it.mcuHardVersion}/${it.mcuSoftVersion}"
        })
        device.lanCapability.disConnect()

        GizSDKManager.deregister()
        println("isRegistered=${GizSDKManager.isRegistered}")
    }
}
