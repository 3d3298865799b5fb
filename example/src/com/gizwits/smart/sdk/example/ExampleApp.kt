package com.gizwits.smart.sdk.example

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import androidx.startup.InitializationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.bluetooth.bleCapability
import com.gizwits.smart.sdk.bluetooth.startBleScan
import com.gizwits.smart.sdk.bluetooth.stopBleScan
import com.gizwits.smart.sdk.bluetooth.subscribeBleScanError
import com.gizwits.smart.sdk.bluetooth.subscribeBluetoothDeviceList
import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.sdk.common.ProductInfoStruct
import com.gizwits.smart.sdk.common.ServerInfoStruct
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import com.gizwits.smart.sdk.core.data.model.UserState
import com.gizwits.smart.sdk.lan.lanCapability
import com.gizwits.smart.sdk.lan.subscribeLanDeviceList
import com.gizwits.smart.sdk.mqtt.mqttCapability
import com.gizwits.smart.sdk.mqtt.refreshBoundDeviceList
import com.gizwits.smart.sdk.mqtt.subscribeBoundDeviceList
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import stubs.ble.BleDevicePeer
import stubs.mqtt.MqttDeviceStub

/**
 * The host app's part, run by Robolectric as the app (its main thread runs freely, as on a phone):
 * the manifest's InitializationProvider starts the SDK's initializers, then the app registers with a
 * configuration pointing at the stand-ins on this machine (-Dexample.server=host:port) and prints
 * what the SDK reports. The world around the phone is played by stand-ins: the cloud and the LAN
 * lamp run as processes (example/run.sh); the cloud lamp (MqttDeviceStub on run.sh's mosquitto)
 * and the Bluetooth lamps (BleDevicePeer on Robolectric's Bluetooth) run here.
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
        // Robolectric's clock moves with the wall clock (the SDK's Bluetooth timeouts run on it),
        // Bluetooth is on and allowed.
        val clock = BleDevicePeer.startClock()
        BleDevicePeer.prepareHost(app)
        val lampJson = File("example/lamp.json").readText()
        // The cloud lamp (registered in the cloud stand-in by run.sh) is on the broker before the
        // app: it learns the app's clients from the broker, as the cloud does.
        val cloudLamp = MqttDeviceStub("tcp://127.0.0.1:18830", MQTT_DID, "A1B2C3D4E5F7", PASSCODE, lampJson).start()

        val server = System.getProperty("example.server", "127.0.0.1:8443")
        GizSDKManager.initSDK(
            GizConfiguration(
                appID = "exampleAppId0001",
                appSecret = "exampleSecret001",
                productInfos = listOf(ProductInfoStruct(PRODUCT_KEY, PRODUCT_SECRET)),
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

        // Cloud devices: the user binds the cloud lamp; the bound list comes from the cloud, the
        // broker tells that it is online, and control and reports go over MQTT.
        println("bindDeviceWithPasscode: ${users.bindDeviceWithPasscode(MQTT_DID, PASSCODE)}")
        GizSDKManager.refreshBoundDeviceList()
        val bound = withTimeout(10_000) { GizSDKManager.subscribeBoundDeviceList().first { it.isNotEmpty() } }
        println("bound devices: ${bound.map { "${it.mac} did=${it.subscribeDeviceId().value}" }}")
        val cloudDevice = bound.single()
        withTimeout(10_000) { cloudDevice.mqttCapability.subscribeStatus().first { it == CapacityStatus.ONLINE } }
        withTimeout(10_000) { cloudDevice.subscribeDataPointConfig().filterNotNull().first() }
        println("cloud lamp online; connect: ${cloudDevice.mqttCapability.connect()} status=${cloudDevice.mqttCapability.status}")
        val report = async(Dispatchers.IO) { cloudDevice.mqttCapability.subscribeDp().first() }
        delay(500)
        cloudLamp.setValue("temp", 130)
        println("report: ${withTimeout(5000) { report.await() }}")
        println("sendDp: ${cloudDevice.sendDp("power" to true, "level" to 42)} -> the lamp's power=${cloudLamp.valueOf("power")} level=${cloudLamp.valueOf("level")}")
        println("unbindDevice: ${users.unbindDevice(MQTT_DID)}")
        cloudLamp.sendBindEvent(false) // the cloud tells the app's session
        println("bound devices: ${withTimeout(10_000) { GizSDKManager.subscribeBoundDeviceList().first { it.isEmpty() } }}")
        cloudLamp.close()

        // Bluetooth: a V2 and a V5 lamp advertise; the scan lists them, connect logs in.
        val errors = async(Dispatchers.IO) { GizSDKManager.subscribeBleScanError().first() }
        val peers = listOf(BleDevicePeer.Protocol.V2 to "A1B2C3D4E5A2", BleDevicePeer.Protocol.V5 to "A1B2C3D4E5A5").map { (protocol, mac) ->
            BleDevicePeer(app, protocol, mac, PRODUCT_KEY, lampJson, PRODUCT_SECRET).apply { start() }
        }
        GizSDKManager.startBleScan()
        for (peer in peers) {
            val ble = withTimeout(10_000) {
                GizSDKManager.subscribeBluetoothDeviceList().map { list -> list.find { it.mac == peer.mac.uppercase() } }.filterNotNull().first()
            }
            withTimeout(10_000) { ble.subscribeDataPointConfig().filterNotNull().first() }
            println("BLE ${peer.protocol} device: mac=${ble.mac} connect: ${ble.bleCapability.connect()}")
            println("status: ${withTimeout(10_000) { ble.bleCapability.subscribeStatus().first { it == CapacityStatus.ONLINE_CONTROLLABLE } }}")
            val bleReport = async(Dispatchers.IO) { ble.bleCapability.subscribeDp().first() }
            delay(300)
            println("sendDp: ${ble.sendDp("power" to true, "level" to 42)} -> the lamp's power=${peer.read("power")} level=${peer.read("level")}")
            println("report: ${withTimeout(5000) { bleReport.await() }}")
            println("device info: " + ble.bleCapability.getDeviceInfo().map {
                "module ${it.moduleHardVersion}/${it.moduleSoftVersion} mcu ${it.mcuHardVersion}/${it.mcuSoftVersion}"
            })
            ble.bleCapability.disConnect()
        }
        // The phone's Bluetooth stack ends the scan with an error.
        BleDevicePeer.failScans((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter, ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        println("scan error: ${withTimeout(5000) { errors.await() }}")
        GizSDKManager.stopBleScan()
        peers.forEach { it.stop() }

        GizSDKManager.deregister()
        println("isRegistered=${GizSDKManager.isRegistered}")
        clock.close()
    }

    private companion object {
        const val PRODUCT_KEY = "0123456789abcdef0123456789abcdef"
        const val PRODUCT_SECRET = "fedcba9876543210fedcba9876543210"
        const val MQTT_DID = "exampleMqttDid01"
        const val PASSCODE = "EXAMPLEPASS"
    }
}
