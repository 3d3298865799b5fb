package com.gizwits.smart.sdk.lan

import android.provider.Settings
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.GizUserManagerImpl
import com.gizwits.smart.sdk.TestHost
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import com.gizwits.smart.sdk.exception.GizConnectException
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.stubs.openapi.OpenApiServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.aSocket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import stubs.lan.LanDeviceStub

/**
 * Jobs 6-8 on a device found on the LAN: the device stand-in (UDP 12414 / TCP 12416 on loopback)
 * and the cloud stand-in. connectAsync and deregister run on Dispatchers.Main, so the main looper
 * runs on its own thread (INSTRUMENTATION_TEST). Tests run by name: the first asks for the LAN list
 * first in this JVM.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LanDeviceTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own cloud and device
     * registration.
     */
    private val cloud = OpenApiServer().start()
    private val mac = "A1B2C3D4E5F6"
    // The device registered itself in the cloud when it joined the Wi-Fi.
    private val did = cloud.deviceRegisters(TestHost.PRODUCT_KEY, mac, null)
    private var standIn = LanDeviceStub(TestHost.PRODUCT_KEY, mac, did, TestHost.DATA_POINT_CONFIG)

    @Before
    fun start() {
        TestHost.register(cloud, TestHost.DATA_POINT_CONFIG)
    }

    @After
    fun stop() {
        GizSDKManager.deregister()
        standIn.close()
        cloud.stop()
    }

    @Test
    fun aReportPortHeldAtTheFirstListingIsBoundAtTheNext() = runBlocking {
        // Port 12416 is held only while the first list subscription runs. The device is still
        // found with its did afterwards, so the SDK must get the port on a later try.
        DatagramSocket(12416).use { GizSDKManager.subscribeLanDeviceList() } // another app holds the port a moment
        standIn.start()
        assertEquals(did, LanTestDevice.discovered(mac).subscribeDeviceId().value)
    }

    @Test
    fun theListedDeviceLogsInKeepsItsHeartbeatAndGoesOfflineWhenItStops() = runBlocking {
        standIn.start()
        val device = LanTestDevice.discovered(mac)
        assertEquals(did, device.subscribeDeviceId().value)
        val lan = device.lanCapability
        // Being listed gives ONLINE. ONLINE_CONTROLLABLE comes only after the login below.
        withTimeout(5000) { lan.subscribeStatus().first { it == CapacityStatus.ONLINE } }

        lan.connect().getOrThrow()
        assertTrue(lan.getIsLogin() && standIn.hasLoggedInClient)
        assertEquals(CapacityStatus.ONLINE_CONTROLLABLE, lan.status)
        assertEquals(standIn.passcode, device.subscribeDevicePasscode().value)
        delay(7000) // beyond the 6 s without a heartbeat reply that would end the connection
        assertEquals(CapacityStatus.ONLINE_CONTROLLABLE, lan.status)
        // At least three 0x15 commands arrived over those 7 s.
        assertTrue(standIn.receivedCommands.count { it == 0x15 } >= 3)
        assertTrue(0x03 in standIn.receivedCommands) // the discovery broadcast, sent where DhcpInfo says

        lan.disConnect().getOrThrow()
        withTimeout(5000) { lan.subscribeStatus().first { it == CapacityStatus.ONLINE } }
        withTimeout(5000) { while (standIn.hasLoggedInClient) delay(50) }

        standIn.close()
        withTimeout(10_000) { lan.subscribeStatus().first { it == CapacityStatus.OFFLINE } }
        assertFalse(lan.getIsLogin())
    }

    @Test
    fun dataPointsReachTheDeviceAndItsStateComesBack() = runBlocking {
        standIn.start()
        val device = LanTestDevice.connected(mac)
        val lan = device.lanCapability
        // Unlimited, so the collector never suspends on send and no report is dropped.
        val reports = Channel<JsonObject>(Channel.UNLIMITED)
        val collector = launch(Dispatchers.IO) { lan.subscribeDp().collect { reports.send(it) } }
        delay(500) // subscribeDp replays nothing: subscribed before the device answers

        device.sendDp("power" to true, "mode" to "heat", "level" to 50, "target_temp" to 25.5, "pattern" to "a1b2c3d4").getOrThrow()
        // The string "heat" reaches the device as 2, and level arrives as a Long.
        assertEquals(listOf(true, 2, 50L, 25.5, "a1b2c3d4"), listOf("power", "mode", "level", "target_temp", "pattern").map(standIn::dataPoint))
        // The first report also carries temp -40, which was never sent.
        val state = JsonParser.parseString("""{"power": true, "mode": 2, "level": 50, "target_temp": 25.5, "pattern": "a1b2c3d4", "temp": -40}""").asJsonObject
        assertEquals(state, withTimeout(5000) { reports.receive() }["data"])

        standIn.setDataPoint("temp", 21.5) // the device's own change is reported
        state.addProperty("temp", 21.5)
        assertEquals(state, withTimeout(5000) { reports.receive() }["data"])
        // getDp(null) reads every data point, and the reply also carries the alerts.
        val read = lan.getDp(null).getOrThrow()
        assertEquals(state, read["data"])
        assertEquals(JsonParser.parseString("""{"overheat": false}"""), read["alerts"])
        collector.cancel()

        val info = lan.getDeviceInfo().getOrThrow()
        assertEquals(listOf("HW-WIFI1", "04020034", "HW-MCU01", "00000001"),
            listOf(info.moduleHardVersion, info.moduleSoftVersion, info.mcuHardVersion, info.mcuSoftVersion))
        lan.queryResetFlag().getOrThrow()
        withTimeout(5000) { while (0x61 !in standIn.receivedCommands) delay(50) } // one whole frame: 00 00 00 03 03 00 00 61
    }

    @Test
    fun theCloudRegistersAndBindsTheListedDevice() = runBlocking {
        standIn.start()
        Settings.Secure.putString(GizSDKManagerImpl.applicationContext.contentResolver, Settings.Secure.ANDROID_ID, "lan-test-phone")
        GizSDKManager.getUserManager().loginByAnonymous().getOrThrow()
        val device = LanTestDevice.discovered(mac)
        // register must return the did the device got when it registered itself at construction,
        // so the cloud matched the same record.
        assertEquals(did, device.register().getOrThrow().successDevices.single().did)
        device.bind("Lamp", null).getOrThrow()
        // The binding is recorded in the cloud under the logged-in user's id.
        assertEquals(listOf(did), cloud.boundDeviceIds(GizUserManagerImpl.userTokenStream.value!!.userId))
    }

    @Test
    fun theConfiguredPortIsTheOneConnectedTo() = runBlocking {
        standIn = LanDeviceStub(TestHost.PRODUCT_KEY, mac, did, TestHost.DATA_POINT_CONFIG, tcpPort = 12417).start()
        // Cast to reach the handler that ConnectionLoop and ConnectToDeviceLoop take.
        val lan = LanTestDevice.discovered(mac).lanCapability as GizLanBaseDeviceHandler
        SelectorManager(Dispatchers.IO).use { selector ->
            val sockets = aSocket(selector).tcp()
            // Both loops are checked in turn against the same address and port 12417.
            for (loop in listOf<suspend (ConnectionConfig) -> Unit>(ConnectionLoop(lan, sockets)::run, ConnectToDeviceLoop(lan, sockets)::run)) {
                val running = launch(Dispatchers.IO) { loop(ConnectionConfig("127.0.0.1", 12417)) }
                withTimeout(5000) { lan.isServiceAvailableStream.first { it } }
                // Cancelled and joined before the next loop starts, so the two never run at once.
                running.cancelAndJoin()
            }
        }
    }

    @Test
    fun unknownDataPointsUnreadyDevicesAndUnansweredCommandsFail() = runBlocking {
        // The device is found by its reports, but its TCP port is held by a peer that never answers.
        val silentPeer = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 12416)) }
        standIn = LanDeviceStub(TestHost.PRODUCT_KEY, mac, did, TestHost.DATA_POINT_CONFIG, tcpPort = 0).start()
        silentPeer.use {
            val device = LanTestDevice.discovered(mac)
            // Waits for the data-point config, so the checks below run against a known config.
            withTimeout(10_000) { device.subscribeDataPointConfig().filterNotNull().first() }
            val lan = device.lanCapability
            // Before any login, sendDp on the device gives NOT_READY, getDeviceInfo gives
            // NOT_SUBSCRIBED, and an unknown data point gives the invalid-command error.
            assertSame(GizCtrlException.GIZ_SDK_DEVICE_NOT_READY, device.sendDp("power" to true).exceptionOrNull())
            assertSame(GizCtrlException.GIZ_SDK_DEVICE_NOT_SUBSCRIBED, lan.getDeviceInfo().exceptionOrNull())
            assertSame(GizCtrlException.GIZ_SDK_DEVICE_CONTROL_WITH_INVALID_COMMAND, lan.sendDp("volume" to 3).exceptionOrNull())

            // Connecting to the silent peer fails as refused, and a later getDp times out waiting
            // for an answer.
            assertSame(GizConnectException.GIZ_SDK_CONNECTION_REFUSED, lan.connect().exceptionOrNull())
            assertSame(GizConnectException.GIZ_SDK_SEND_COMMAND_TIME_OUT, lan.getDp(null).exceptionOrNull())
        }
    }
}
