/*
 * Provisions Bluetooth modules end to end under Robolectric. It uses a BleTestBench signed in
 * anonymously, one BleDevicePeer per test speaking V2, V5 or QINGKE, and both forms of
 * bleCapability.provideWiFiCredentials. Each test starts a peer and scans until the SDK lists it
 * and has loaded its data point config. It then provides credentials and checks the emitted events
 * or steps, what the peer received, and the device id or registration taken from the cloud. The
 * failure tests cover a V5 module that refuses raw frames, a second call while one runs, a caller
 * that stops waiting, and a wrong password.
 */
package com.gizwits.smart.sdk.provision

import android.provider.Settings
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizUserManagerImpl
import com.gizwits.smart.sdk.TestHost
import com.gizwits.smart.sdk.bluetooth.BleTestBench
import com.gizwits.smart.sdk.bluetooth.bleCapability
import com.gizwits.smart.sdk.bluetooth.startBleScan
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent
import com.gizwits.smart.sdk.common.ProductInfoStruct
import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent
import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent.GIZ_CONFIG_RECV_SUCCESS
import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent.GIZ_CONFIG_SEND_SUCCESS
import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent.GIZ_CONFIG_SUCCESS
import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent.GIZ_CONNECT_SUCCESS
import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent.GIZ_ROUTER_CONNECT_RESULT
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.CONNECT_DEVICE_SUCCESS
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.EVENT_CLOUD_CONNECTED
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.EVENT_CONNECTING_ROUTER
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.EVENT_CONNECT_ROUTER_FAILED
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.EVENT_REGISTERING
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.START_CONNECT_DEVICE
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.START_SEARCH_RANDOM_CODE_SUCCESS
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.START_SEND_WIFI_CONFIG
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.START_SEND_WIFI_CONFIG_SUCCESS
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.START_WIFI_CONFIG
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.WIFI_CONFIG_FAIL
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.WIFI_CONFIG_RECV_SUCCESS
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.WIFI_CONFIG_SUCCESS
import com.gizwits.smart.sdk.exception.GizActivatorException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
import stubs.ble.BleDevicePeer
import stubs.ble.BleDevicePeer.Protocol

/**
 * Job 12 over Bluetooth: a listed module (BleDevicePeer) is connected, given the Wi-Fi credentials
 * (V2 0x01 or 0x0100, V5 0x40 with its 0x42 step events, QingKe's JSON with the cloud's bind code), joins and registers with the cloud
 * stand-in, and the SDK's polling of the cloud confirms it.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class BleProvisioningTest {
    /**
     * JUnit 4 builds a new instance for each test, so each test gets its own bench and its own
     * events list.
     */
    private val bench = BleTestBench()
    /**
     * A thread-safe list, because event callbacks can come from SDK threads while the test reads
     * the list.
     */
    private val events = CopyOnWriteArrayList<GizWiFiActivatorEvent>()
    /**
     * The events every run in these tests emits first, in this order, up to the module receiving
     * the credentials. Each test appends the tail that depends on the protocol and the outcome.
     */
    private val sent = listOf(START_WIFI_CONFIG, START_CONNECT_DEVICE, CONNECT_DEVICE_SUCCESS, START_SEND_WIFI_CONFIG,
        START_SEND_WIFI_CONFIG_SUCCESS, WIFI_CONFIG_RECV_SUCCESS)

    @Before
    fun start() {
        // The bench is configured with the QINGKE product key and the shared product secret. Peers
        // created without a productKey argument still list normally.
        bench.start(bench.configuration(ProductInfoStruct(QINGKE_PRODUCT_KEY, TestHost.PRODUCT_SECRET)))
        // Gives the Robolectric device a fixed ANDROID_ID before the anonymous login on the next
        // line.
        Settings.Secure.putString(bench.app.contentResolver, Settings.Secure.ANDROID_ID, "provision-ble-phone")
        // Login must finish before any test runs. The V5 test reads the user id from the token
        // stream, and binding relies on a signed-in user.
        runBlocking { GizSDKManager.getUserManager().loginByAnonymous().getOrThrow() }
    }

    @After
    fun stop() = bench.stop()

    /** The listed, not yet connected device of a started module. */
    private suspend fun listed(peer: BleDevicePeer): GizDevice {
        // The peer gets the bench's cloud so it can register there after joining Wi-Fi.
        peer.cloud = bench.cloud
        peer.start()
        GizSDKManager.startBleScan()
        // Waits up to 10 s for the first non-null data point config, so provisioning never starts
        // before the device's config has loaded.
        return bench.listed(peer.mac).apply { withTimeout(10_000) { subscribeDataPointConfig().filterNotNull().first() } }
    }

    @Test
    fun aV2ModuleTakesTheCredentialsAndRegisters() = runBlocking {
        val peer = bench.peer(Protocol.V2, "A1B2C3D4E5A2")
        val device = listed(peer)

        // The short form takes a timeout, an event callback and a flag. With false, the peer's
        // credentials carry no user id; compare the V5 test, where true adds the uid and binds the
        // device.
        device.bleCapability.provideWiFiCredentials("HomeWiFi", "secret123", 20, { events += it }, false).getOrThrow()

        // The order is exact: the six shared events, then the random-code search success and the
        // final success. V2 adds no router step events.
        assertEquals(sent + listOf(START_SEARCH_RANDOM_CODE_SUCCESS, WIFI_CONFIG_SUCCESS), events)
        // The third field is null because the flag was false.
        assertEquals(BleDevicePeer.WifiCredentials("HomeWiFi", "secret123", null), peer.wifiCredentials)
        // The device id the SDK now exposes is the one the peer registered under, which shows the
        // cloud poll matched it.
        assertEquals(peer.registeredDid, device.subscribeDeviceId().value)
    }

    @Test
    fun theRegistrationFormSendsSnAndBssidAndReturnsTheDevicesRegistration() = runBlocking {
        val peer = bench.peer(Protocol.V2, "A1B2C3D4E5A3")
        val device = listed(peer)
        val steps = CopyOnWriteArrayList<ProvideWiFiCredentialsEvent>()

        // The other form (timeout in milliseconds): WifiConfigParser's 0x0100, confirmed by the registration under sn.
        val registration = device.bleCapability.provideWiFiCredentials("HomeWiFi", "secret123", 20_000) { steps += it }.getOrThrow()

        // The module acknowledges (0x0101) each of the three sends while they go out.
        assertEquals(listOf(GIZ_CONNECT_SUCCESS, GIZ_CONFIG_RECV_SUCCESS, GIZ_CONFIG_SEND_SUCCESS, GIZ_CONFIG_SUCCESS), steps.distinct())
        // The registration comes from the cloud, so its product key is TestHost.PRODUCT_KEY and
        // its did is the peer's.
        assertEquals(peer.registeredDid to TestHost.PRODUCT_KEY, registration.deviceId to registration.productKey)
        // The 0x0100 form delivers the same ssid and password, with no user id.
        assertEquals(BleDevicePeer.WifiCredentials("HomeWiFi", "secret123", null), peer.wifiCredentials)
    }

    @Test
    fun theCallersThreadStaysFreeWhileTheCredentialsGoOut() = runBlocking {
        val device = listed(bench.peer(Protocol.V2, "A1B2C3D4E5A4"))
        // Another coroutine on this thread notes the longest wait for its turn during the three sends.
        var last = System.currentTimeMillis()
        var longest = 0L
        // Ticks every 20 ms on runBlocking's single thread. Any gap much longer than that means
        // the provisioning call blocked the thread instead of suspending.
        val ticker = launch { while (true) { delay(20); longest = maxOf(longest, System.currentTimeMillis() - last); last = System.currentTimeMillis() } }

        device.bleCapability.provideWiFiCredentials("HomeWiFi", "secret123", 20_000) {}.getOrThrow()

        // The ticker is cancelled before the assertion. It loops forever otherwise, and
        // runBlocking would never return.
        ticker.cancel()
        // The 800 ms limit leaves room for scheduling slack. A blocking send loop would stall the
        // ticker well past it.
        assertTrue("the thread stalled for $longest ms", longest < 800)
    }

    @Test
    fun theRegistrationFormFailsWhenNoSendGoesOut() = runBlocking {
        // A V5 module takes no raw frame (writeData refuses it), so none of the three sends goes out.
        val device = listed(bench.peer(Protocol.V5, "A1B2C3D4E5A8"))

        // Uses the millisecond form, so the limit is three seconds.
        val result = device.bleCapability.provideWiFiCredentials("HomeWiFi", "secret123", 3_000) {}

        // The result is the send-failed error, not a timeout, because no frame reached the module.
        assertSame(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_SEND_FAILED, result.exceptionOrNull())
    }

    @Test
    fun aSecondCallIsRefusedAndACallerThatStopsWaitingEndsItsAttempt() = runBlocking {
        // The peer joins only HomeWiFi with secret123. With wrong-pass it never registers, so the
        // first call keeps polling until it is cancelled.
        val device = listed(bench.peer(Protocol.V2, "A1B2C3D4E5A9").apply { wifi = "HomeWiFi" to "secret123" })
        // UNDISPATCHED runs the first call at once, up to its first suspension. It is therefore
        // already in progress when the second call is made on this same thread.
        val first = async(start = CoroutineStart.UNDISPATCHED) { device.bleCapability.provideWiFiCredentials("HomeWiFi", "wrong-pass", 60, { events += it }, false) }

        // Refused while the first is still connecting and sending.
        assertSame(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING, device.bleCapability.provideWiFiCredentials("HomeWiFi", "wrong-pass", 1, {}, false).exceptionOrNull())
        // The first one's caller stops waiting while the cloud is polled: the next call runs.
        withTimeout(10_000) { while (WIFI_CONFIG_RECV_SUCCESS !in events) delay(20) }
        // Cancelling and joining the first caller must end its attempt. Otherwise the next call
        // would again be refused as running.
        first.cancelAndJoin()
        // With the first attempt over, the new call is not refused. With a 1 s limit and the wrong
        // password, it times out instead.
        assertSame(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_TIMEOUT, device.bleCapability.provideWiFiCredentials("HomeWiFi", "wrong-pass", 1, {}, false).exceptionOrNull())
    }

    @Test
    fun aV5ModuleReportsItsStepsAndIsBound() = runBlocking {
        // Read before provisioning, because the true flag below makes the module receive this uid
        // and the device get bound to it.
        val uid = GizUserManagerImpl.userTokenStream.value!!.userId
        val peer = bench.peer(Protocol.V5, "A1B2C3D4E5A5")
        val device = listed(peer)

        device.bleCapability.provideWiFiCredentials("HomeWiFi", "secret123", 20, { events += it }, true).getOrThrow()

        // V5 adds the module's router, registering and cloud-connected step events between the
        // shared events and the search success.
        assertEquals(sent + listOf(EVENT_CONNECTING_ROUTER, EVENT_REGISTERING, EVENT_CLOUD_CONNECTED,
            START_SEARCH_RANDOM_CODE_SUCCESS, WIFI_CONFIG_SUCCESS), events)
        // The uid appears in the peer's credentials because the flag is true.
        assertEquals(BleDevicePeer.WifiCredentials("HomeWiFi", "secret123", uid), peer.wifiCredentials)
        // Exactly one device, this peer's, is bound to the user in the cloud.
        assertEquals(listOf(peer.registeredDid), bench.cloud.boundDeviceIds(uid))
        assertEquals(peer.registeredDid, device.subscribeDeviceId().value)
    }

    @Test
    fun aV5ModuleThatCannotJoinSaysSoAndTheRunTimesOut() = runBlocking {
        // The peer accepts only HomeWiFi/secret123, so the wrong password below makes the module
        // report a failed router join.
        val peer = bench.peer(Protocol.V5, "A1B2C3D4E5A6").apply { wifi = "HomeWiFi" to "secret123" }
        val device = listed(peer)

        // A 3 s limit in the short form. The peer never registers, so the poll cannot succeed.
        val result = device.bleCapability.provideWiFiCredentials("HomeWiFi", "wrong-pass", 3, { events += it }, false)

        assertSame(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_TIMEOUT, result.exceptionOrNull())
        // After the router failure the list ends with WIFI_CONFIG_FAIL. No search success appears.
        assertEquals(sent + listOf(EVENT_CONNECTING_ROUTER, EVENT_CONNECT_ROUTER_FAILED, WIFI_CONFIG_FAIL), events)
        // The module never registered.
        assertNull(peer.registeredDid)
    }

    @Test
    fun aQingKeModuleTakesTheJsonWithTheCloudsBindCodeAndRegistersUnderIt() = runBlocking {
        // Stores the data point config under the QINGKE product key, which this peer reports
        // instead of the default key.
        bench.cloud.putDataPointConfig(QINGKE_PRODUCT_KEY, TestHost.DATA_POINT_CONFIG)
        val peer = bench.peer(Protocol.QINGKE, "A1B2C3D4E5A7", productKey = QINGKE_PRODUCT_KEY)
        val device = listed(peer)
        val steps = CopyOnWriteArrayList<ProvideWiFiCredentialsEvent>()

        // Found only under the bind code the cloud gave for this module: the SDK polls with it.
        val registration = device.bleCapability.provideWiFiCredentials("HomeWiFi", "secret123", 20_000) { steps += it }.getOrThrow()

        // The registration carries the QINGKE product key and the did the peer registered under.
        assertEquals(peer.registeredDid to QINGKE_PRODUCT_KEY, registration.deviceId to registration.productKey)
        assertEquals(BleDevicePeer.WifiCredentials("HomeWiFi", "secret123", null), peer.wifiCredentials)
        // The module's wifi_reply reaches the handler as the router result.
        assertEquals(listOf(0), steps.filterIsInstance<GIZ_ROUTER_CONNECT_RESULT>().map { it.code }.distinct())
        // The final step must be the overall success.
        assertEquals(GIZ_CONFIG_SUCCESS, steps.last())
    }

    private companion object {
        /**
         * The product key of the QINGKE peer, also used to configure the bench.
         */
        const val QINGKE_PRODUCT_KEY = "T53NN8"
    }
}
