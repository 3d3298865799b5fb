package com.gizwits.smart.sdk.lan

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizSDKManager
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeout

/**
 * A LAN device for tests, as an app reaches it: from GizSDKManager.subscribeLanDeviceList(), with
 * its data-point config from the cloud, logged in over TCP. The caller runs the stand-ins (a
 * stubs.lan.LanDeviceStub under `flock /tmp/lan-ports.lock`, the OpenApiServer holding the product's
 * config) and initSDK, in a test class with @LooperMode(INSTRUMENTATION_TEST) (connectAsync runs on
 * Dispatchers.Main).
 */
internal object LanTestDevice {

    /** The device with [mac] as soon as the LAN list shows it. */
    suspend fun discovered(mac: String): GizDevice = withTimeout(10_000) {
        GizSDKManager.subscribeLanDeviceList().map { list -> list.find { it.mac == mac.uppercase() } }.filterNotNull().first()
    }

    /** [discovered], its data-point config loaded and its LAN channel logged in (ONLINE_CONTROLLABLE). */
    suspend fun connected(mac: String): GizDevice = discovered(mac).apply {
        withTimeout(10_000) { subscribeDataPointConfig().filterNotNull().first() }
        lanCapability.connect().getOrThrow()
    }
}
