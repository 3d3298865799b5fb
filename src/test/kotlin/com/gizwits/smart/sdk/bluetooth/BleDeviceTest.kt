/*
 * Exercises the SDK's BLE path end to end against BleDevicePeer modules: scanning and listing,
 * scan errors, connect and login over V2 and V5, status changes, sending and reading data points,
 * device info, reset registration, refused login, a missing characteristic, timeouts, frame
 * splitting and sn matching. Each test creates peers with bench.peer and starts them. It then
 * either scans and waits with bench.listed, or gets a logged-in device from bench.connected. Waits
 * are bounded by withTimeout. Report collectors run on Dispatchers.Default and are cancelled
 * before the test ends, so runBlocking can return.
 */
package com.gizwits.smart.sdk.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.content.BroadcastReceiver
import android.content.Intent
import android.provider.Settings
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.TestHost
import com.gizwits.smart.sdk.common.GizProtocolVersionEnum
import com.gizwits.smart.sdk.common.ProductInfoStruct
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import com.gizwits.smart.sdk.exception.GizConnectException
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import stubs.ble.BleDevicePeer
import stubs.ble.BleDevicePeer.Protocol

/**
 * Job 10 and the Bluetooth part of job 7, from the start: the SDK's BLE API (startBleScan,
 * subscribeBluetoothDeviceList, subscribeBleScanError) lists the modules that BleDevicePeer plays,
 * and each listed device's bleCapability connects, logs in and handles data points, device info
 * and resets against them; the cloud stand-in serves the product, the BLE key and registrations.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class BleDeviceTest {
    /**
     * JUnit creates one instance per test, so each test gets a new bench.
     */
    private val bench = BleTestBench()

    @Before
    fun start() = bench.start(bench.configuration(ProductInfoStruct(BLOB_PRODUCT_KEY, TestHost.PRODUCT_SECRET)))

    @After
    fun stop() = bench.stop()

    /**
     * Completes on the first emission equal to status. Otherwise it throws
     * TimeoutCancellationException after 10 s.
     */
    private suspend fun GizDevice.awaitStatus(status: CapacityStatus) =
        withTimeout(10_000) { bleCapability.subscribeStatus().first { it == status } }

    /**
     * Polls every 20 ms, for values that have no flow to wait on, for up to 10 s.
     */
    private suspend fun awaitTrue(condition: () -> Boolean) = withTimeout(10_000) { while (!condition()) delay(20) }

    /** The data points of a report or reply: {cmd, sn, data, alerts, faults}. */
    private val JsonObject.data get() = getAsJsonObject("data")

    /**
     * Skips reports until one carries name equal to value and returns that report's data. The
     * values are compared as doubles, so a report of 42 matches 42.0.
     */
    private suspend fun Channel<JsonObject>.awaitDp(name: String, value: Double) =
        withTimeout(5000) { while (true) { val dp = receive().data; if (dp.get(name)?.asDouble == value) return@withTimeout dp } ; error(name) }

    @Test
    fun theScanListsTheConfiguredProductsModulesUntilItStops() = runBlocking<Unit> {
        val v2 = bench.peer(Protocol.V2, "A1B2C3D4E501").apply { start() }
        val v5 = bench.peer(Protocol.V5, "A1B2C3D4E502").apply { start() }
        // This product key is not in the configuration, so its module must not be listed.
        bench.peer(Protocol.V5, "A1B2C3D4E503", productKey = OTHER_PRODUCT_KEY).start()
        GizSDKManager.startBleScan()
        assertEquals(GizProtocolVersionEnum.V2, bench.listed(v2.mac).bleCapability.moduleProfile!!.protocolVersion)
        assertEquals(GizProtocolVersionEnum.V5, bench.listed(v5.mac).bleCapability.moduleProfile!!.protocolVersion)
        // Gives the scan 1.5 s to see every advertisement, so the set check below would catch the
        // unconfigured product if it were listed.
        delay(1500)
        assertEquals(setOf("A1B2C3D4E501", "A1B2C3D4E502"), GizSDKManager.subscribeBluetoothDeviceList().first().map { it.mac }.toSet())

        GizSDKManager.stopBleScan()
        // Advertises after the scan has stopped. The count staying at 2 shows that a stopped scan
        // adds nothing.
        bench.peer(Protocol.V5, "A1B2C3D4E504").start()
        delay(1500)
        assertEquals(2, GizSDKManager.subscribeBluetoothDeviceList().first().size)
    }

    @Test
    fun aScanFailureReachesSubscribeBleScanError() = runBlocking<Unit> {
        // UNLIMITED capacity means the collector's send never suspends.
        val errors = Channel<GizConnectException>(Channel.UNLIMITED)
        val collector = launch(Dispatchers.Default) { GizSDKManager.subscribeBleScanError().collect { errors.send(it) } }
        // Gives the collector time to subscribe before the scan starts, so an error raised right
        // away is not missed.
        delay(200)
        GizSDKManager.startBleScan()
        // The adapter's scans now fail with SCAN_FAILED_INTERNAL_ERROR. The SDK reports this as
        // GIZ_SDK_BLE_SCAN_FAILED, with the constant's name in its message.
        BleDevicePeer.failScans(bench.adapter, ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        val failed = withTimeout(5000) { errors.receive() }
        // Compared by errorCode, since this error carries its own message. The permission error
        // below is checked as the shared constant itself.
        assertEquals(GizConnectException.GIZ_SDK_BLE_SCAN_FAILED.errorCode, failed.errorCode)
        assertTrue(failed.message!!, failed.message!!.contains("SCAN_FAILED_INTERNAL_ERROR"))

        // The failed scan is over: the next start is not skipped, and without permission it fails so.
        shadowOf(bench.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        GizSDKManager.startBleScan()
        assertSame(GizConnectException.GIZ_SDK_BLE_NO_PERMISSION, withTimeout(5000) { errors.receive() })
        // Stops collecting so runBlocking can finish.
        collector.cancel()
    }

    @Test
    fun aScanStartedWhileBluetoothIsOffBeginsWhenItIsOn() = runBlocking<Unit> {
        val peer = bench.peer(Protocol.V5, "A1B2C3D4E5C1").apply { start() }
        bench.adapter.disable()
        // Requested while Bluetooth is off. This start is expected to wait for the adapter rather
        // than fail.
        GizSDKManager.startBleScan()
        bench.adapter.enable()
        // Straight to the SDK's receiver: it was registered with the first test's app, whose
        // broadcasts a later test no longer sends.
        val receiver = GizBluetoothModuleFactory::class.java.getDeclaredField("broadcastReceiver")
            .apply { isAccessible = true }.get(GizBluetoothModuleFactory) as BroadcastReceiver
        // The extras describe the change from turning on to on.
        receiver.onReceive(bench.app, Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        // Suspends until the peer is listed, which only a scan that has begun can do.
        bench.listed(peer.mac)
    }

    @Test
    fun connectLogsInOverV2AndV5WithTheKeyDerivedOrFromTheCloud() = runBlocking<Unit> {
        // ONE_KEY modules log in with the key the cloud keeps for them, which the SDK asks for as the user.
        Settings.Secure.putString(bench.app.contentResolver, Settings.Secure.ANDROID_ID, "ble-test-phone")
        // The cloud key lookup is made as this user, so the user signs in first.
        GizSDKManager.getUserManager().loginByAnonymous().getOrThrow()
        val v2 = bench.peer(Protocol.V2, "A1B2C3D4E511").apply { passcode = "V2PASS"; start() }
        val derived = bench.peer(Protocol.V5, "A1B2C3D4E512").apply { start() }
        val cloudKey = bench.peer(Protocol.V5, "A1B2C3D4E513").apply {
            oneKey = true
            // The key the cloud holds for this product and MAC, which the SDK must fetch before it
            // can log in.
            bleKey = bench.cloud.bleSecretFor(TestHost.PRODUCT_KEY, mac)
            start()
        }
        // The three connections run at once, so their logins overlap.
        val devices = listOf(v2, derived, cloudKey).map { peer -> async { bench.connected(peer) } }.awaitAll()
        devices.forEach { it.awaitStatus(CapacityStatus.ONLINE_CONTROLLABLE) }
        assertTrue(v2.isLoggedIn && derived.isLoggedIn && cloudKey.isLoggedIn)
        // V2 binds first (0x06) and logs in (0x08) with the passcode the module gave.
        assertEquals(listOf(0x06, 0x08), v2.receivedCommands.take(2))
        // The passcode the module gave while binding is what the device exposes afterwards.
        assertEquals("V2PASS", devices[0].subscribeDevicePasscode().value)
    }

    @Test
    fun statusFollowsTheAdvertisingAndTheLink() = runBlocking<Unit> {
        val peer = bench.peer(Protocol.V5, "A1B2C3D4E521").apply { start() }
        GizSDKManager.startBleScan()
        val device = bench.listed(peer.mac)
        // Advertising alone gives ONLINE; only a live link gives ONLINE_CONTROLLABLE.
        device.awaitStatus(CapacityStatus.ONLINE)
        device.bleCapability.connect().getOrThrow()
        device.awaitStatus(CapacityStatus.ONLINE_CONTROLLABLE)

        device.bleCapability.disConnect().getOrThrow()
        awaitTrue { device.bleCapability.status == CapacityStatus.ONLINE }
        // With the link down, GizDevice.sendDp fails at once with NOT_READY.
        assertSame(GizCtrlException.GIZ_SDK_DEVICE_NOT_READY, device.sendDp("power" to true).exceptionOrNull())
        // A module unheard for 6 s is gone.
        peer.stop()
        // The 6 s of silence fits inside awaitTrue's 10 s limit.
        awaitTrue { device.bleCapability.status == CapacityStatus.OFFLINE }
    }

    @Test
    fun sendDpChangesTheModuleAndGetDpAndReportsShowItsState() = runBlocking<Unit> {
        for (protocol in listOf(Protocol.V2, Protocol.V5)) {
            // Each protocol gets its own peer and MAC.
            val peer = bench.peer(protocol, if (protocol == Protocol.V2) "A1B2C3D4E531" else "A1B2C3D4E532").apply { start() }
            val device = bench.connected(peer)
            device.awaitStatus(CapacityStatus.ONLINE_CONTROLLABLE)
            val ble = device.bleCapability
            val reports = Channel<JsonObject>(Channel.UNLIMITED)
            val collector = launch(Dispatchers.Default) { ble.subscribeDp().collect { reports.send(it) } }
            // Gives the collector time to subscribe before the first report.
            delay(300)

            ble.sendDp("power" to true, "mode" to "heat", "level" to 42, "target_temp" to 30).getOrThrow()
            // Raw values on the module: mode "heat" is index 2, and target_temp 30 is stored as
            // (30 - (-20)) / 0.5 = 100, using the ratio and addition of
            // TestHost.DATA_POINT_CONFIG.
            assertEquals(listOf(1L, 2L, 42L, 100L), listOf("power", "mode", "level", "target_temp").map(peer::read))
            reports.awaitDp("level", 42.0)
            // GizDevice.sendDp goes over the controllable channel: this one.
            device.sendDp("level" to 7).getOrThrow()
            assertEquals(7L, peer.read("level"))

            // The raw temp 130 reads as 130 * 0.5 - 40 = 25. The same report still carries level 7
            // from the send above.
            peer.write("temp", 130)
            peer.report()
            assertEquals(7, reports.awaitDp("temp", 25.0).get("level").asInt)

            // Passing null asks for every data point.
            val state = ble.getDp(null).getOrThrow().data
            // An enum comes back as its index.
            assertEquals(listOf(true, 2, 7, 30.0, 25.0), listOf(state.get("power").asBoolean, state.get("mode").asInt,
                state.get("level").asInt, state.get("target_temp").asDouble, state.get("temp").asDouble))
            collector.cancel()
        }
    }

    @Test
    fun getDeviceInfoReturnsTheModulesVersions() = runBlocking<Unit> {
        for (protocol in listOf(Protocol.V2, Protocol.V5)) {
            val peer = bench.peer(protocol, if (protocol == Protocol.V2) "A1B2C3D4E541" else "A1B2C3D4E542").apply {
                // Using the ordinal gives the V2 and V5 peers different versions, so each check
                // sees its own module's values.
                moduleSoftVersion = "04020${protocol.ordinal}07"
                mcuSoftVersion = "MCU00${protocol.ordinal}07"
                start()
            }
            val info = bench.connected(peer).bleCapability.getDeviceInfo().getOrThrow()
            // The hardware versions are the peer's fixed ones; only the software versions were set
            // above.
            assertEquals(listOf("BLEHW001", peer.moduleSoftVersion, "MCUHW001", peer.mcuSoftVersion),
                listOf(info.moduleHardVersion, info.moduleSoftVersion, info.mcuHardVersion, info.mcuSoftVersion))
        }
    }

    @Test
    fun aFactoryResetModuleIsRegisteredInTheCloudAgain() = runBlocking<Unit> {
        // V2: queryResetFlag asks the module (0x61), which answers that it was reset.
        val v2 = bench.peer(Protocol.V2, "A1B2C3D4E551").apply { start() }
        val device = bench.connected(v2)
        // Set after connecting, so the flag is seen only when queryResetFlag asks. The wait below
        // ends once the peer has cleared it, and the cloud then finds the device by MAC.
        v2.resetRequested = true
        device.bleCapability.queryResetFlag().getOrThrow()
        awaitTrue { !v2.resetRequested }
        assertNotNull(bench.cloud.deviceByMac(TestHost.PRODUCT_KEY, v2.mac))

        // V5: the module reports the reset itself once logged in (0x0B state 4).
        val v5 = bench.peer(Protocol.V5, "A1B2C3D4E552").apply { resetRequested = true; start() }
        // No query is made here; logging in alone has to lead to the re-registration.
        bench.connected(v5)
        awaitTrue { !v5.resetRequested }
        assertNotNull(bench.cloud.deviceByMac(TestHost.PRODUCT_KEY, v5.mac))
    }

    @Test
    fun aRefusedLoginEndsConnectWithConnectionRefused() = runBlocking<Unit> {
        // The module was made for another secret, so the key the SDK derives is not its key.
        val peer = bench.peer(Protocol.V5, "A1B2C3D4E561", productSecret = "00112233445566778899aabbccddeeff").apply { start() }
        GizSDKManager.startBleScan()
        // connect tries the login more than once before giving up, as the count of 0x08 commands
        // below shows.
        val result = bench.listed(peer.mac).bleCapability.connect()
        assertSame(GizConnectException.GIZ_SDK_CONNECTION_REFUSED, result.exceptionOrNull())
        assertFalse(peer.isLoggedIn)
        assertTrue(peer.receivedCommands.count { it == 0x08 } > 1)
    }

    @Test
    fun aModuleLackingItsCharacteristicCannotBeControlled() = runBlocking<Unit> {
        // The peer leaves out characteristic 0xABF7, so the SDK cannot find everything it needs on
        // the module.
        val peer = bench.peer(Protocol.V2, "A1B2C3D4E571").apply { missingCharacteristic = 0xABF7; start() }
        GizSDKManager.startBleScan()
        val ble = bench.listed(peer.mac).bleCapability
        assertSame(GizConnectException.GIZ_SDK_CONNECTION_REFUSED, ble.connect().exceptionOrNull())
        // After the refused connect, sendDp fails with a control error about the missing
        // characteristic, not a not-ready error.
        assertSame(GizCtrlException.GIZ_SDK_BLE_CANNOT_FIND_DEVICE_SERVER_OR_CHARACTERISTICS, ble.sendDp("power" to true).exceptionOrNull())
    }

    @Test
    fun anUnansweredRequestTimesOut() = runBlocking<Unit> {
        val v2 = bench.peer(Protocol.V2, "A1B2C3D4E581").apply { start() }
        val v5 = bench.peer(Protocol.V5, "A1B2C3D4E582").apply { start() }
        val devices = listOf(v2, v5).map { async { bench.connected(it) } }.awaitAll()
        // Set after connecting, so only the requests that follow go unanswered.
        v2.answering = false
        v5.answering = false
        // The protocols report the timeout differently: V2 with a connect-level send timeout, V5
        // with a control request timeout.
        assertSame(GizConnectException.GIZ_SDK_SEND_COMMAND_TIME_OUT, devices[0].bleCapability.sendDp("power" to true).exceptionOrNull())
        assertSame(GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT, devices[1].bleCapability.sendDp("power" to true).exceptionOrNull())
    }

    @Test
    fun v5MessagesLongerThanAFrameAreSplitAndReassembled() = runBlocking<Unit> {
        // A BLE 4.0 module: 20-byte frames, 16 bytes of payload each; a 40-byte value takes three.
        assertABlobGoesBothWays(Protocol.V5, "A1B2C3D4E591") { bleVersion = 0 }
    }

    @Test
    fun v2FramesAreSplitToTheMtuTheModuleTakes() = runBlocking<Unit> {
        // An ATT MTU of 50 at most: a write without response carries 47 bytes, the 40-byte value's frame 55.
        assertABlobGoesBothWays(Protocol.V2, "A1B2C3D4E5B1") { maxMtu = 50 }
    }

    /** A 40-byte value sent to the module ([setup] before it starts) comes back from getDp. */
    private suspend fun assertABlobGoesBothWays(protocol: Protocol, mac: String, setup: BleDevicePeer.() -> Unit) {
        // The cloud and the peer get the same config, so both sides agree that the blob takes 40
        // bytes starting at byte 1.
        bench.cloud.putDataPointConfig(BLOB_PRODUCT_KEY, BLOB_CONFIG)
        val peer = bench.peer(protocol, mac, BLOB_PRODUCT_KEY, BLOB_CONFIG).apply { setup(); start() }
        val ble = bench.connected(peer).bleCapability
        // Bytes 1, 8, 15 and so on (i * 7 + 1), so a frame that is dropped or out of order changes
        // the comparison.
        val blob = ByteArray(40) { (it * 7 + 1).toByte() }
        ble.sendDp("blob" to blob).getOrThrow()
        // A binary data point comes back from getDp as lowercase hex.
        assertEquals(blob.toHex(), ble.getDp(null).getOrThrow().data.get("blob").asString)
    }

    @Test
    fun v5RepliesAreMatchedToTheirRequestsBySn() = runBlocking<Unit> {
        // A slow module: the second request goes out before the first one's reply arrives.
        val peer = bench.peer(Protocol.V5, "A1B2C3D4E5A1").apply { replyDelayMillis = 600; start() }
        val ble = bench.connected(peer).bleCapability
        // Sent at 0 ms. With a 600 ms reply delay, it is still waiting when the second request
        // goes out.
        val first = async { ble.getDp(null) }
        delay(200)
        peer.write("level", 33)
        val second = async { ble.getDp(null) }
        // The first reply shows level 0, the state before the write at 200 ms, and the second
        // shows 33. So each reply reached the call whose sn it carries.
        assertEquals(0, first.await().getOrThrow().data.get("level").asInt)
        assertEquals(33, second.await().getOrThrow().data.get("level").asInt)
    }

    /**
     * Two lowercase hex digits per byte. %x treats a negative Byte as unsigned, so -1 gives "ff".
     */
    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * Not in the configuration, so its module must stay unlisted.
         */
        private const val OTHER_PRODUCT_KEY = "ffffeeeeddddccccbbbbaaaa99998888"
        private const val BLOB_PRODUCT_KEY = "b10bb10bb10bb10bb10bb10bb10bb10b"
        /**
         * power sits at byte 0 and a 40-byte binary blob starts at byte 1. The blob is long enough
         * that both frame-splitting tests have to split it.
         */
        private const val BLOB_CONFIG = """{"name": "Strip", "product_key": "$BLOB_PRODUCT_KEY", "entities": [{"display_name": "main", "attrs": [
            {"id": 0, "name": "power", "data_type": "bool", "type": "status_writable", "position": {"byte_offset": 0, "bit_offset": 0, "len": 1, "unit": "bit"}},
            {"id": 1, "name": "blob", "data_type": "binary", "type": "status_writable", "position": {"byte_offset": 1, "bit_offset": 0, "len": 40, "unit": "byte"}}]}]}"""
    }
}
