/*
 * Tests the app's cloud-device path against an OpenApiServer and a mosquitto broker.
 * GizSDKManager's bound list and each device's mqttCapability are driven through the user manager,
 * while MqttDeviceStub instances publish the device side on the broker. Setup runs in a fixed
 * order: the broker is started once per class, the server is told its address, and the device
 * stubs connect before the app signs in. Only then is the lamp bound and the list refreshed. Each
 * test gets a fresh server and stubs from the property initializers, and stop() deregisters the
 * SDK before closing them.
 */
package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizDeviceManager
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizUserManagerImpl
import com.gizwits.smart.sdk.TestHost
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import com.gizwits.smart.sdk.exception.GizConnectException
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.stubs.openapi.OpenApiServer
import com.google.gson.JsonObject
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import stubs.mqtt.MqttDeviceStub

/**
 * Job 9 from the start: the cloud stand-in lists the user's bound devices with their broker
 * (mosquitto, see TestBroker); the device stand-ins speak for the lamp and the fan, and for the
 * cloud's side of them, on that broker. A device's handler deregisters on Dispatchers.Main, so the
 * main looper runs on its own thread (INSTRUMENTATION_TEST).
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class MqttDeviceTest {
    /**
     * Created per test instance, so every test starts with a new server; both devices are
     * registered with the same passcode that bindDeviceWithPasscode presents later.
     */
    private val cloud = OpenApiServer().start()
    private val lampDid = cloud.deviceRegisters(TestHost.PRODUCT_KEY, LAMP_MAC, null, PASSCODE)
    private val fanDid = cloud.deviceRegisters(TestHost.PRODUCT_KEY, FAN_MAC, null, PASSCODE)
    private lateinit var lamp: MqttDeviceStub
    private lateinit var fan: MqttDeviceStub
    /**
     * A getter, so it reads the current user manager on each use rather than one captured before
     * signInAnonymously runs.
     */
    private val users get() = GizSDKManager.getUserManager()

    @Before
    fun start() = runBlocking<Unit> {
        // Must come before the bind and refresh below: the bound list hands each device the broker
        // the server names, which theBoundListComesFromTheCloudWithEachDevicesBroker checks.
        cloud.setMqttBroker(TestBroker.HOST, TestBroker.PORT)
        // On the broker before the app: the stand-ins learn the app's clients from the broker's log.
        lamp = MqttDeviceStub(TestBroker.URI, lampDid, LAMP_MAC, PASSCODE, TestHost.DATA_POINT_CONFIG).start()
        fan = MqttDeviceStub(TestBroker.URI, fanDid, FAN_MAC, PASSCODE, TestHost.DATA_POINT_CONFIG).start()
        TestHost.signInAnonymously(cloud, "mqtt-test-phone", TestHost.DATA_POINT_CONFIG)
        // Only the lamp is bound here; tests that need the fan bind it themselves, so a list
        // without the fan is the starting state.
        users.bindDeviceWithPasscode(lampDid, PASSCODE).getOrThrow()
        // Refreshing after the bind is what makes the lamp appear in the bound list.
        GizSDKManager.refreshBoundDeviceList()
    }

    @After
    fun stop() {
        GizSDKManager.deregister()
        lamp.close()
        fan.close()
        cloud.stop()
    }

    /**
     * Suspends until some emission of the bound list holds a device whose id stream equals did;
     * emissions without it are skipped, and it fails after 10 s.
     */
    private suspend fun listed(did: String): GizDevice = withTimeout(10_000) {
        GizSDKManager.subscribeBoundDeviceList().map { list -> list.find { it.subscribeDeviceId().value == did } }.filterNotNull().first()
    }

    /** The listed lamp once the broker said it is online (the cloud lists it offline). */
    private suspend fun onlineLamp(): GizDevice = listed(lampDid).also { device ->
        withTimeout(10_000) { device.mqttCapability.subscribeStatus().first { it == CapacityStatus.ONLINE } }
        // Also waits for the data-point config, so later sendDp, getDp and subscribeDp calls run
        // with it loaded.
        withTimeout(10_000) { device.subscribeDataPointConfig().filterNotNull().first() }
    }

    private fun dids(list: List<GizDevice>) = list.map { it.subscribeDeviceId().value }

    @Test
    fun theBoundListComesFromTheCloudWithEachDevicesBroker() = runBlocking<Unit> {
        // single() also asserts that only the lamp is bound at this point.
        val device = withTimeout(10_000) { GizSDKManager.subscribeBoundDeviceList().first { it.isNotEmpty() } }.single()
        assertEquals(lampDid, device.subscribeDeviceId().value)
        // The profile carries the broker the list gave the device; it must equal the address set
        // in start().
        val profile = device.mqttCapability.moduleProfile!!
        assertEquals(TestBroker.HOST to TestBroker.PORT, profile.serviceHost to profile.servicePort)
    }

    @Test
    fun refreshBoundDeviceListFetchesBindingsMadeMeanwhile() = runBlocking<Unit> {
        // Waiting for the lamp first means the initial list has arrived, so the fan can only come
        // from the second refresh.
        listed(lampDid)
        users.bindDeviceWithPasscode(fanDid, PASSCODE).getOrThrow()
        GizSDKManager.refreshBoundDeviceList()
        listed(fanDid)
        // Compared as sets, since the list's order is not checked.
        assertEquals(setOf(lampDid, fanDid), dids(GizSDKManager.subscribeBoundDeviceList().first()).toSet())
    }

    @Test
    fun queryBoundDevicesReturnsTheCloudsListAndPassesItOn() = runBlocking<Unit> {
        // queryBoundDevices asks the server directly; after the unbind it must return empty, and
        // the subscribed list must then follow to empty too.
        assertEquals(listOf(lampDid), dids(GizSDKManager.queryBoundDevices()))
        users.unbindDevice(lampDid).getOrThrow()
        assertEquals(emptyList<String>(), dids(GizSDKManager.queryBoundDevices()))
        withTimeout(10_000) { GizSDKManager.subscribeBoundDeviceList().first { it.isEmpty() } }
    }

    @Test
    fun theAppConnectsToTheBrokerAsTheUser() = runBlocking<Unit> {
        // The app already holds a broker session here, so the login below is what causes a second
        // connection.
        onlineLamp()
        val brokerLog = LinkedBlockingQueue<String>()
        val logClient = MqttClient(TestBroker.URI, "test-broker-log", MemoryPersistence())
        logClient.connect()
        // mosquitto's notice-level log lines on this topic include each new client's id and
        // username.
        logClient.subscribe("\$SYS/broker/log/N") { _, message -> brokerLog += String(message.payload) }
        try {
            users.loginByAnonymous().getOrThrow() // a new token: the app connects again with it
            // The expected username, u'2$<appID>$<userId>', built from the user id of the new
            // token.
            val user = "u'2\$${GizSDKManager.configuration.appID}\$${GizUserManagerImpl.userTokenStream.value!!.userId}'"
            // Polls every 50 ms until one log line shows a client id of usr plus 19 hex digits
            // connecting with that username.
            withTimeout(10_000) { while (brokerLog.none { Regex("New client connected .* as usr[0-9a-f]{19} ").containsMatchIn(it) && user in it }) delay(50) }
        } finally {
            logClient.disconnect()
            logClient.close()
        }
    }

    @Test
    fun onlineAndOfflineComeFromTheBroker() = runBlocking<Unit> {
        val mqtt = onlineLamp().mqttCapability
        // The stub announces the state through the broker; the status flow must follow within 5 s
        // both ways.
        lamp.setOnline(false)
        withTimeout(5000) { mqtt.subscribeStatus().first { it == CapacityStatus.OFFLINE } }
        lamp.setOnline(true)
        withTimeout(5000) { mqtt.subscribeStatus().first { it == CapacityStatus.ONLINE } }
    }

    @Test
    fun bindAndUnbindEventsRefreshTheList() = runBlocking<Unit> {
        onlineLamp() // the app's broker session, on which bind events come, is up
        // The server binding alone announces nothing; sendBindEvent publishes the event that
        // arrives on the app's session and that subscribeBindEvent must surface as did to true.
        users.bindDeviceWithPasscode(fanDid, PASSCODE).getOrThrow()
        fan.sendBindEvent(true)
        assertEquals(fanDid to true, withTimeout(5000) { GizSDKManager.subscribeBindEvent().first { it.first == fanDid } })
        listed(fanDid)

        users.unbindDevice(fanDid).getOrThrow()
        fan.sendBindEvent(false)
        // After the unbind event the list must drop the fan and still hold the lamp.
        withTimeout(5000) { GizSDKManager.subscribeBindEvent().first { it == (fanDid to false) } }
        withTimeout(10_000) { GizSDKManager.subscribeBoundDeviceList().first { fanDid !in dids(it) } }
        assertEquals(listOf(lampDid), dids(GizSDKManager.subscribeBoundDeviceList().first()))
    }

    @Test
    fun theDevicesReportsReachSubscribeDp() = runBlocking<Unit> {
        val mqtt = onlineLamp().mqttCapability
        // connect moves the capability from ONLINE to ONLINE_CONTROLLABLE.
        mqtt.connect().getOrThrow()
        assertEquals(CapacityStatus.ONLINE_CONTROLLABLE, mqtt.status)
        val reports = Channel<JsonObject>(Channel.UNLIMITED)
        // Collected on Dispatchers.IO into an unbounded channel, so a report is kept until the
        // test calls receive.
        val collector = launch(Dispatchers.IO) { mqtt.subscribeDp().collect { reports.send(it) } }
        delay(500) // subscribeDp replays nothing: subscribed before the device reports
        lamp.setValue("temp", 130) // raw 130 is 130 * 0.5 - 40 = 25 degrees
        // The report's data object holds the converted value, so it must match 25.0 exactly.
        assertEquals(25.0, withTimeout(5000) { reports.receive() }["data"].asJsonObject["temp"].asDouble, 0.0)
        collector.cancel()
    }

    @Test
    fun sendDpOnACloudDeviceChangesTheDevice() = runBlocking<Unit> {
        val device = onlineLamp()
        device.mqttCapability.connect().getOrThrow()
        device.sendDp("power" to true, "level" to 42).getOrThrow()
        // The stub stores raw values, the bool as 1; getDp then reads the state back as JSON with
        // the bool and the level.
        assertEquals(1L to 42L, lamp.valueOf("power") to lamp.valueOf("level"))
        val state = device.mqttCapability.getDp(null).getOrThrow()["data"].asJsonObject
        assertEquals(true to 42, state["power"].asBoolean to state["level"].asInt)
    }

    @Test
    fun aConnectMadeBeforeTheDeviceIsListedSubscribesOnceItIs() = runBlocking<Unit> {
        onlineLamp() // the user's broker session is up
        // The fan is known (found on the LAN, say) before the cloud lists it for this user.
        val fan = GizDeviceManager.registerDevice(TestHost.PRODUCT_KEY, FAN_MAC)!!.mqttCapability
        // connect starts before the fan is bound and must complete once the bind and refresh below
        // make the fan listed.
        val connecting = async(Dispatchers.IO) { fan.connect() }
        users.bindDeviceWithPasscode(fanDid, PASSCODE).getOrThrow()
        GizSDKManager.refreshBoundDeviceList()
        connecting.await().getOrThrow()
    }

    @Test
    fun messagesThatComeBeforeTheCollectorAreKept() = runBlocking<Unit> {
        // Exercises MqttServiceImpl directly with its own Job, outside the device list, and
        // destroys it at the end.
        val service = MqttServiceImpl(Job(), MqttServiceOptions(TestBroker.HOST, TestBroker.PORT))
        service.connect()
        withTimeout(5000) { service.subscribeConnectionState().first { it } }
        val subscribed = CompletableDeferred<Unit>()
        val messages = service.subscribe("test/burst", 0, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) { subscribed.complete(Unit) }
            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) { subscribed.completeExceptionally(exception!!) }
        })
        // Waiting for the subscribe acknowledgement means the broker routes the publishes below to
        // this client.
        withTimeout(5000) { subscribed.await() }
        val publisher = MqttClient(TestBroker.URI, "test-burst", MemoryPersistence()).apply { connect() }
        // QoS 0, not retained: three one-byte payloads 0, 1 and 2.
        repeat(3) { publisher.publish("test/burst", byteArrayOf(it.toByte()), 0, false) }
        delay(500) // delivered before anyone collects
        // Each message is a pair whose second item is the payload; all three must come in order
        // although nothing collected while they were delivered.
        assertEquals(listOf(0, 1, 2), withTimeout(5000) { messages.take(3).toList() }.map { it.second.single().toInt() })
        publisher.disconnect()
        publisher.close()
        service.destroy()
    }

    @Test
    fun signingOutEndsTheListAndTheSession() = runBlocking<Unit> {
        val mqtt = onlineLamp().mqttCapability
        mqtt.connect().getOrThrow()
        // logout must empty the list, make queryBoundDevices return empty, end the broker login
        // and leave sendDp failing with the no-session error.
        users.logout()
        withTimeout(5000) { GizSDKManager.subscribeBoundDeviceList().first { it.isEmpty() } }
        assertEquals(emptyList<GizDevice>(), GizSDKManager.queryBoundDevices())
        withTimeout(5000) { mqtt.subscribeIsLogin().first { !it } }
        assertEquals(CapacityStatus.OFFLINE, mqtt.status)
        assertSame(GizCtrlException.GIZ_MQTT_SUBSCRIBE_NO_SESSION, mqtt.sendDp("power" to true).exceptionOrNull())
    }

    @Test
    fun connectIsRefusedWhileTheBrokerIsDown() = runBlocking<Unit> {
        // A port bound and closed at once has no listener, so the broker address the list hands
        // the fan refuses connections.
        cloud.setMqttBroker(TestBroker.HOST, ServerSocket(0).use { it.localPort }) // nothing listens there
        users.bindDeviceWithPasscode(fanDid, PASSCODE).getOrThrow()
        GizSDKManager.refreshBoundDeviceList()
        val mqtt = listed(fanDid).mqttCapability
        // assertSame: connect must fail with that exact exception instance and leave the status
        // OFFLINE.
        assertSame(GizConnectException.GIZ_SDK_CONNECTION_REFUSED, mqtt.connect().exceptionOrNull())
        assertEquals(CapacityStatus.OFFLINE, mqtt.status)
    }

    @Test
    fun anExpiredTokenEmptiesTheList() = runBlocking<Unit> {
        listed(lampDid)
        // Moving the server's clock ahead by a full token lifetime expires the stored token, so
        // queryBoundDevices gets an empty list and the subscribed list follows.
        cloud.advanceClock(cloud.tokenLifetimeSeconds)
        assertEquals(emptyList<GizDevice>(), GizSDKManager.queryBoundDevices())
        withTimeout(10_000) { GizSDKManager.subscribeBoundDeviceList().first { it.isEmpty() } }
    }

    companion object {
        private const val LAMP_MAC = "c0ffee000001"
        private const val FAN_MAC = "c0ffee000002"
        private const val PASSCODE = "PASSCODE01"

        /**
         * TestBroker.start returns at once if a broker already listens on its port, and stop only
         * ends a process it started itself.
         */
        @JvmStatic
        @BeforeClass
        fun startBroker() = TestBroker.start()

        @JvmStatic
        @AfterClass
        fun stopBroker() = TestBroker.stop()
    }
}
