package com.gizwits.smart.sdk.bluetooth

import android.provider.Settings
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.TestHost
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.exception.GizOTAException
import com.gizwits.smart.sdk.mqtt.queryBoundDevices
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.ota.OTAEvent
import com.gizwits.smart.sdk.ota.OTAProgressData
import java.util.Collections
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import stubs.ble.BleDevicePeer
import stubs.ble.BleDevicePeer.Protocol

/**
 * Job 11 over Bluetooth, from the start: checkUpdate asks the cloud stand-in's OTA records with the
 * versions the module reports; startUpgrade downloads the firmware from the stand-in and sends it
 * to the BLE peer (V2: CheckCanOTA, PreOTA, OTAData, OtaComplete; V5: 0x22, 0x2F batches, 0x25),
 * which checks its length and CRC32. The device is one the user has bound, so the bound-device list
 * gives it its device id.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class BleOtaTest {
    private val bench = BleTestBench()
    private val cloud get() = bench.cloud
    /**
     * Seeded with 8, so every run generates the same 3000 bytes and the peer's assembled copy can
     * be compared byte for byte.
     */
    private val firmware = Random(8).nextBytes(3000)

    /**
     * bench.start must come first, since it initializes the SDK that the login goes through. A
     * fixed ANDROID_ID is written before the anonymous login.
     */
    @Before
    fun start() = runBlocking {
        bench.start()
        Settings.Secure.putString(bench.app.contentResolver, Settings.Secure.ANDROID_ID, "ble-ota-phone")
        GizSDKManager.getUserManager().loginByAnonymous().getOrThrow()
    }

    @After
    fun stop() = bench.stop()

    private class Module(val peer: BleDevicePeer, val device: GizDevice, val did: String)

    /** A module the user has bound in the cloud, logged in over Bluetooth. */
    private suspend fun boundModule(protocol: Protocol, mac: String, setup: BleDevicePeer.() -> Unit = {}): Module {
        // setup runs before start, so flags such as flashFault, supportsOta or moduleSoftVersion
        // are in place before the peer advertises.
        val peer = bench.peer(protocol, mac).apply { setup(); start() }
        val did = cloud.deviceRegisters(TestHost.PRODUCT_KEY, peer.mac, null, PASSCODE)
        GizSDKManager.getUserManager().bindDeviceWithPasscode(did, PASSCODE).getOrThrow()
        // Refreshes the bound-device list before the scan, so the device that connected lists
        // already carries its did.
        GizSDKManager.queryBoundDevices()
        val device = bench.connected(peer)
        // Waits up to 10 s for ONLINE_CONTROLLABLE, so every test starts from a controllable
        // module.
        withTimeout(10_000) { device.bleCapability.subscribeStatus().first { it == CapacityStatus.ONLINE_CONTROLLABLE } }
        return Module(peer, device, did)
    }

    /** A V5 module to upgrade: the start of an upgrade tells it the version as major.minor.patch. */
    private suspend fun v5Module(mac: String, setup: BleDevicePeer.() -> Unit = {}) =
        boundModule(Protocol.V5, mac) { moduleSoftVersion = "4.2.1"; setup() }

    /**
     * The list is synchronized because progress callbacks and a test's polling loop may run on
     * different threads. The upgrade's Result is returned, and a hang beyond 60 s fails the test
     * with a timeout.
     */
    private suspend fun Module.upgrade(progress: MutableList<OTAProgressData> = Collections.synchronizedList(mutableListOf())) =
        withTimeout(60_000) { device.bleCapability.startUpgrade(GizOTAFirmwareType.Module) { progress += it } }

    @Test
    fun checkUpdateReportsTheCloudsNewerFirmware() = runBlocking<Unit> {
        val module = boundModule(Protocol.V5, "A1B2C3D4E701")
        // Records for the device id (the URL's id); the module reports 04020001 / MCUSW001.
        val url = cloud.putFirmware(module.did, 1, "04020002", firmware)
        // An MCU record at the version the MCU already reports, so the MCU check finds nothing
        // newer and returns an empty downloadUrl.
        cloud.putFirmware(module.did, 2, module.peer.mcuSoftVersion, firmware)

        // 04020002 is above the reported 04020001, so the module check returns that record's URL
        // and both versions.
        val newer = module.device.bleCapability.checkUpdate(GizOTAFirmwareType.Module).getOrThrow()!!
        assertEquals(listOf(url, "04020002", "04020001"), listOf(newer.downloadUrl, newer.softVersion, newer.currentSoftVersion))
        val current = module.device.bleCapability.checkUpdate(GizOTAFirmwareType.MCU).getOrThrow()!!
        assertEquals("", current.downloadUrl)
    }

    @Test
    fun startUpgradeSendsTheFirmwareOverV2AndV5() = runBlocking<Unit> {
        for ((protocol, mac) in listOf(Protocol.V2 to "A1B2C3D4E711", Protocol.V5 to "A1B2C3D4E712")) {
            val module = if (protocol == Protocol.V5) v5Module(mac) else boundModule(protocol, mac)
            // V5 compares the dotted 4.2.2 with the 4.2.1 set by v5Module, and V2 compares the
            // 8-character 04020002 with 04020001.
            cloud.putFirmware(module.did, 1, if (protocol == Protocol.V5) V5_NEWER else "04020002", firmware)
            val progress = Collections.synchronizedList(mutableListOf<OTAProgressData>())
            module.upgrade(progress).getOrThrow()

            // The peer checks length and CRC32 of what it assembled, so equality shows that the
            // whole image arrived unchanged.
            assertArrayEquals(firmware, module.peer.firmware)
            // The finish event carries 100. Every event before it must rise without falling and
            // stay under 100, e.g. 0, 35, 70, 99, then finish.
            val finish = progress.indexOf(OTAProgressData(100, OTAEvent.GizOTAEventFinish))
            val before = progress.take(finish).map { it.percentage }
            assertTrue("$protocol: $progress", finish > 0 && before == before.sorted() && before.last() < 100)
            assertTrue("$protocol: $progress", progress.count { it.event == OTAEvent.GizOTAEventTransferring } > 2)
        }
    }

    /** A V5 module's upgrade to a firmware of 16 000 bytes, once it shows 40 %. */
    private suspend fun CoroutineScope.upgradeUnderWay(mac: String): Pair<Module, Deferred<Result<Unit>>> {
        val module = v5Module(mac)
        // 16 000 bytes, over five times the 3000-byte image, so the transfer is still running when
        // the test acts at 40 %.
        cloud.putFirmware(module.did, 1, V5_NEWER, Random(9).nextBytes(16_000))
        val progress = Collections.synchronizedList(mutableListOf<OTAProgressData>())
        // async in the caller's runBlocking scope keeps the transfer going while the test polls
        // and acts. The Deferred carries its Result.
        val upgrade = async { module.upgrade(progress) }
        withTimeout(30_000) { while (progress.none { it.percentage >= 40 }) delay(20) }
        return module to upgrade
    }

    @Test
    fun cancelUpgradeStopsTheTransfer() = runBlocking<Unit> {
        val (module, upgrade) = upgradeUnderWay("A1B2C3D4E721")

        module.device.bleCapability.cancelUpgrade().getOrThrow()
        assertSame(GizOTAException.GIZ_SDK_OTA_CANCEL, upgrade.await().exceptionOrNull())
        // Lets frames already in flight land before counting, so the second count only catches
        // 0x2F batches sent after cancelling.
        delay(300)
        val sent = module.peer.receivedCommands.count { it == 0x2F }
        delay(1000)
        assertEquals(sent, module.peer.receivedCommands.count { it == 0x2F })
        assertNull(module.peer.firmware)
    }

    @Test
    fun aFirmwareFailingItsCrcIsReported() = runBlocking<Unit> {
        // flashFault makes the peer fail the image's CRC check, so the upgrade fails with the
        // CRC32 error and the peer keeps no firmware.
        val module = boundModule(Protocol.V2, "A1B2C3D4E731") { flashFault = true }
        cloud.putFirmware(module.did, 1, "04020002", firmware)
        assertSame(GizOTAException.GIZ_SDK_OTA_FIRMWARE_CRC32_ERROR, module.upgrade().exceptionOrNull())
        assertNull(module.peer.firmware)
    }

    @Test
    fun aFirmwareTheCloudCannotServeFailsTheDownload() = runBlocking<Unit> {
        val module = boundModule(Protocol.V2, "A1B2C3D4E741")
        // A record whose file name the stand-in's download route cannot match: 404.
        cloud.putFirmware(module.did, 1, "04020002", firmware, fileName = "missing/firmware.bin")
        assertSame(GizOTAException.GIZ_SDK_OTA_FIRMWARE_DOWNLOAD_FAILED, module.upgrade().exceptionOrNull())
    }

    @Test
    fun aModuleThatRefusesTheUpgradeFailsIt() = runBlocking<Unit> {
        // The protocols refuse differently: V2 fails with the busy-in-upgrade error, V5 with
        // device-not-ready.
        val v2 = boundModule(Protocol.V2, "A1B2C3D4E751") { supportsOta = false }
        val v5 = v5Module("A1B2C3D4E752") { supportsOta = false }
        cloud.putFirmware(v2.did, 1, "04020002", firmware)
        cloud.putFirmware(v5.did, 1, V5_NEWER, firmware)
        assertSame(GizOTAException.GIZ_SDK_OTA_DEVICE_BUSY_IN_UPGRADE, v2.upgrade().exceptionOrNull())
        assertSame(GizCtrlException.GIZ_SDK_DEVICE_NOT_READY, v5.upgrade().exceptionOrNull())
    }

    @Test
    fun aModuleThatStopsAnsweringTimesTheUpgradeOut() = runBlocking<Unit> {
        val module = v5Module("A1B2C3D4E761")
        cloud.putFirmware(module.did, 1, V5_NEWER, firmware)
        // Silenced after login but before the upgrade, so the first OTA request goes unanswered.
        module.peer.answering = false
        assertSame(GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT, module.upgrade().exceptionOrNull())
    }

    @Test
    fun aModuleThatStopsAcknowledgingBatchesFailsTheUpgrade() = runBlocking<Unit> {
        val (module, upgrade) = upgradeUnderWay("A1B2C3D4E771")
        // Six batches in a row unacknowledged (5 s each) end it.
        module.peer.answering = false
        assertSame(GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT, upgrade.await().exceptionOrNull())
    }

    companion object {
        /**
         * The same passcode registers the device and binds it.
         */
        private const val PASSCODE = "OTAPASS"
        private const val V5_NEWER = "4.2.2"
    }
}
