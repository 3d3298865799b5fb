/*
 * Tests provisioning a LAN-discovered device through lanCapability, against an OpenApiServer and a
 * LanDeviceStub on the fixed LAN ports. The device is registered on the server during field setup.
 * Each test starts a stub with that did and discovers it. The tests check a bound success together
 * with the report the SDK posts, a timeout for a password the stub rejects followed by a stop
 * during the random-code search, and that a caller cancelled by its own timeout stops the resends
 * and leaves nothing running.
 */
package com.gizwits.smart.sdk.provision

import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizUserManagerImpl
import com.gizwits.smart.sdk.TestHost
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.START_SEARCH_RANDOM_CODE
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.START_SEARCH_RANDOM_CODE_SUCCESS
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.START_SEND_WIFI_CONFIG
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.START_WIFI_CONFIG
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.WIFI_CONFIG_CANCEL
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.WIFI_CONFIG_FAIL
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.WIFI_CONFIG_SUCCESS
import com.gizwits.smart.sdk.exception.GizActivatorException
import com.gizwits.smart.sdk.lan.LanTestDevice
import com.gizwits.smart.sdk.lan.lanCapability
import com.gizwits.smart.stubs.openapi.OpenApiServer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import stubs.lan.LanDeviceStub

/**
 * Job 12 over LAN and job 15b: a listed LAN device is given Wi-Fi credentials (UDP 12414), joins,
 * registers with the cloud stand-in, and the SDK's polling of the cloud confirms it; each attempt
 * is reported to the cloud (dist-net). Run under `flock /tmp/lan-ports.lock` (fixed LAN ports).
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class LanProvisioningTest {
    private val cloud = OpenApiServer().start()
    private val mac = "A1B2C3D4E5F7"
    private val did = cloud.deviceRegisters(TestHost.PRODUCT_KEY, mac, null)
    private val events = CopyOnWriteArrayList<GizWiFiActivatorEvent>()
    private lateinit var standIn: LanDeviceStub

    @Before
    fun start() {
        TestHost.signInAnonymously(cloud, "provision-lan-phone")
    }

    @After
    fun stop() {
        GizSDKManager.deregister()
        standIn.close()
        cloud.stop()
    }

    @Test
    fun theDeviceJoinsRegistersBoundAndTheAttemptIsReported() = runBlocking {
        // Started on the default LAN ports, which is why this class needs the port lock.
        standIn = LanDeviceStub(TestHost.PRODUCT_KEY, mac, did, TestHost.DATA_POINT_CONFIG, cloud = cloud).start()
        // The stub must be discovered first, because lanCapability belongs to the discovered
        // device.
        val device = LanTestDevice.discovered(mac)
        val uid = GizUserManagerImpl.userTokenStream.value!!.userId

        // With the flag true, the credentials carry the user id and the device ends up bound to
        // the user.
        device.lanCapability.provideWiFiCredentials("HomeWiFi", "secret123", 20, { events += it }, true).getOrThrow()

        // Unlike the Bluetooth and AirLink runs, LAN emits no send-success or receive-success
        // events.
        assertEquals(listOf(START_WIFI_CONFIG, START_SEND_WIFI_CONFIG, START_SEARCH_RANDOM_CODE, START_SEARCH_RANDOM_CODE_SUCCESS, WIFI_CONFIG_SUCCESS), events)
        // Only the last field holds the user id, as the flag was true.
        assertEquals(LanDeviceStub.WifiCredentials("HomeWiFi", "secret123", null, null, uid), standIn.wifiCredentials)
        assertEquals(listOf(did), cloud.boundDeviceIds(uid))
        assertEquals(did, device.subscribeDeviceId().value)

        val report = withTimeout(5000) { while (cloud.wifiConfigReports().isEmpty()) delay(50); cloud.wifiConfigReports().single() }
        assertEquals(TestHost.PRODUCT_KEY, report.productKey)
        assertEquals("HomeWiFi", report.body.getAsJsonObject("monitorTarget").get("ssid").asString)
        val detail = report.body.getAsJsonObject("eventDetail")
        assertTrue(detail.get("success").asBoolean)
        // Only the first and last step names are checked; the steps between them are not fixed by
        // this test.
        val names = detail.getAsJsonArray("processDetails").map { it.asJsonObject.get("name").asString }
        assertEquals(listOf("START_WIFI_CONFIG", "WIFI_CONFIG_SUCCESS"), listOf(names.first(), names.last()))
    }

    @Test
    fun aRefusedPasswordTimesOutAndStopCancels() = runBlocking {
        // The device reaches only HomeWiFi/secret123: with another password it never joins the cloud.
        standIn = LanDeviceStub(TestHost.PRODUCT_KEY, mac, did, TestHost.DATA_POINT_CONFIG, cloud = cloud, wifi = "HomeWiFi" to "secret123").start()
        val lan = LanTestDevice.discovered(mac).lanCapability

        // Times out after 3 s, because the stub joins only with secret123.
        val timedOut = lan.provideWiFiCredentials("HomeWiFi", "wrong-pass", 3, { events += it }, false)
        assertSame(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_TIMEOUT, timedOut.exceptionOrNull())
        assertEquals(WIFI_CONFIG_FAIL, events.last())
        // The stub did receive the wrong password, so the failure comes from the join and not from
        // delivery.
        assertEquals("wrong-pass", standIn.wifiCredentials?.password)
        // No random code was stored for the device, so the search had nothing to find.
        assertNull(cloud.deviceByMac(TestHost.PRODUCT_KEY, mac)!!.randomCode)

        events.clear()
        // The number of random-code polls before the second run, used to tell when that run starts
        // polling.
        val polls = randomCodePolls()
        val run = async(Dispatchers.IO) { lan.provideWiFiCredentials("HomeWiFi", "wrong-pass", 60, { events += it }, false) }
        // The search job that stop cancels exists once it polls the cloud (its event comes just before).
        withTimeout(5000) { while (START_SEARCH_RANDOM_CODE !in events || randomCodePolls() == polls) delay(20) }
        // stop must succeed while the search is polling.
        lan.stopProvideWiFiCredentials().getOrThrow()
        assertTrue(withTimeout(5000) { run.await() }.isFailure)
        // The cancel event comes before the fail event, and no search success appears.
        assertEquals(listOf(START_WIFI_CONFIG, START_SEND_WIFI_CONFIG, START_SEARCH_RANDOM_CODE, WIFI_CONFIG_CANCEL, WIFI_CONFIG_FAIL), events)
    }

    @Test
    fun aCallerThatStopsWaitingEndsTheAttempt() = runBlocking {
        standIn = LanDeviceStub(TestHost.PRODUCT_KEY, mac, did, TestHost.DATA_POINT_CONFIG, cloud = cloud, wifi = "HomeWiFi" to "secret123").start()
        val lan = LanTestDevice.discovered(mac).lanCapability
        // The caller's coroutine is cancelled while the device is still being looked for.
        assertNull(withTimeoutOrNull(2500) { lan.provideWiFiCredentials("HomeWiFi", "wrong-pass", 60, { events += it }, false) })
        // Gives any send already in flight 500 ms to land before counting the 0x01 commands.
        delay(500)
        val sent = standIn.receivedCommands.count { it == 0x01 }
        // A 2.5 s window in which any resend of the credentials would raise the count.
        delay(2500)
        assertEquals(sent, standIn.receivedCommands.count { it == 0x01 }) // the credentials are no longer resent
        // The new call is not refused as running. It runs and times out after its 1 s limit.
        val again = lan.provideWiFiCredentials("HomeWiFi", "wrong-pass", 1, { events += it }, false)
        assertSame(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_TIMEOUT, again.exceptionOrNull())
    }

    /**
     * Counts the requests the server received on the random-code path.
     */
    private fun randomCodePolls() = cloud.received().count { it.path == "/app/device/random_codes" }
}
