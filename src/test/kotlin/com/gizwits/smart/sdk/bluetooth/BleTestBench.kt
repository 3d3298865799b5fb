package com.gizwits.smart.sdk.bluetooth

import android.app.Application
import android.bluetooth.BluetoothAdapter
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.TestHost
import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.sdk.common.ProductInfoStruct
import com.gizwits.smart.sdk.common.ServerInfoStruct
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.stubs.openapi.OpenApiServer
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeout
import stubs.ble.BleDevicePeer
import timber.log.Timber

/**
 * What the Bluetooth tests share, in a test class with @LooperMode(INSTRUMENTATION_TEST): the cloud
 * stand-in holding the product, the host's part (initializers, Bluetooth on, permissions,
 * initSDK), BLE peers, and a clock moving with the wall clock (BleDevicePeer.startClock).
 */
internal class BleTestBench {
    val cloud = OpenApiServer().start()

    /** The host app as the SDK knows it: the first test's (the SDK lives as long as the JVM). */
    val app get() = GizSDKManagerImpl.applicationContext as Application

    /**
     * The adapter the SDK scans with, taken when the Bluetooth initializer ran. Robolectric gives
     * each test a new default adapter; the SDK, started once a JVM as in an app's process, keeps the
     * first, so the peers must advertise to that one.
     */
    val adapter: BluetoothAdapter
        get() = GizBluetoothModuleFactory::class.java.getDeclaredField("bluetoothAdapter")
            .apply { isAccessible = true }.get(GizBluetoothModuleFactory) as BluetoothAdapter

    private val peers = mutableListOf<BleDevicePeer>()

    private val clock = BleDevicePeer.startClock()

    /** The test product, [extra] products beside it, the cloud stand-in as server. */
    fun configuration(vararg extra: ProductInfoStruct) = TestHost.configuration(cloud.host).let {
        GizConfiguration(it.appID, it.appSecret, it.productInfos + extra, ServerInfoStruct(cloud.host))
    }

    /** Runs the host's part and registers the app with [configuration] (the test product by default). */
    fun start(configuration: GizConfiguration = TestHost.configuration(cloud.host)) {
        TestHost.start()
        BleDevicePeer.prepareHost(app)
        adapter.enable()
        cloud.addApp(configuration.appID, configuration.appSecret)
        configuration.productInfos.forEach { cloud.addProduct(it.productKey, it.productSecret) }
        cloud.putDataPointConfig(TestHost.PRODUCT_KEY, TestHost.DATA_POINT_CONFIG)
        GizSDKManager.initSDK(configuration)
        // BLE_DEBUG=1 in the environment: the SDK's log straight to the test's output.
        if (System.getenv("BLE_DEBUG") != null) GizLog.logger = object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) =
                println("${System.currentTimeMillis() % 100_000} [${Thread.currentThread().name}] $message ${t ?: ""}")
        }
    }

    /** A module of the test product, advertising (once start() is called on it). */
    fun peer(
        protocol: BleDevicePeer.Protocol, mac: String, productKey: String = TestHost.PRODUCT_KEY,
        config: String = TestHost.DATA_POINT_CONFIG, productSecret: String = TestHost.PRODUCT_SECRET,
    ) = BleDevicePeer(app, protocol, mac, productKey, config, productSecret, adapter).also { peers += it }

    /** The device the scan lists for [mac] (the scan must be running). */
    suspend fun listed(mac: String): GizDevice = withTimeout(10_000) {
        GizSDKManager.subscribeBluetoothDeviceList().map { list -> list.find { it.mac == mac.uppercase() } }.filterNotNull().first()
    }

    /** Scans for [peer], waits for its device's data-point config and logs in over Bluetooth. */
    suspend fun connected(peer: BleDevicePeer): GizDevice {
        GizSDKManager.startBleScan()
        return listed(peer.mac).apply {
            withTimeout(10_000) { subscribeDataPointConfig().filterNotNull().first() }
            bleCapability.connect().getOrThrow()
        }
    }

    fun stop() {
        GizSDKManager.stopBleScan()
        GizSDKManager.deregister()
        peers.forEach { it.stop() }
        cloud.stop()
        clock.close()
    }
}
