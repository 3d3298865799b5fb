/*
 * Tests AirLink provisioning through GizESPTouchSmartConfig against an OpenApiServer and a
 * LanDeviceStub that listens only on an AirLink port. airLinkDevice starts the stub and publishes
 * its target in the esptouch.target system property. provide runs
 * provideWiFiCredentialsWithAirLink for TestHost.PRODUCT_KEY and records every event. The tests
 * cover a found device and the report posted to the cloud, a timeout for another product's device,
 * and stopProvideWiFiCredentialsWithAirLink cancelling during polling or before anything is sent.
 */
package com.gizwits.smart.sdk.provision

import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.TestHost
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.START_SEARCH_RANDOM_CODE
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.START_SEARCH_RANDOM_CODE_SUCCESS
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.START_SEND_WIFI_CONFIG
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.START_SEND_WIFI_CONFIG_SUCCESS
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.START_WIFI_CONFIG
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.WIFI_CONFIG_CANCEL
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.WIFI_CONFIG_FAIL
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.WIFI_CONFIG_RECV_SUCCESS
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent.WIFI_CONFIG_SUCCESS
import com.gizwits.smart.sdk.esptouch.GizESPTouchSmartConfig
import com.gizwits.smart.sdk.exception.GizActivatorException
import com.gizwits.smart.stubs.openapi.OpenApiServer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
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
import stubs.lan.LanDeviceStub

/**
 * Job 12 by ESP-Touch (AirLink) and job 15b: stubs/esptouch sends the credentials by UDP to a device
 * stand-in on loopback (its AirLink port only), which answers, joins and registers with the cloud
 * stand-in; GizESPTouchSmartConfig finds it by polling the cloud's registration records.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class EspTouchTest {
    /**
     * A new server for each test instance; stop() shuts it down after each test.
     */
    private val cloud = OpenApiServer().start()
    private val mac = "A1B2C3D4E5F8"
    private val events = CopyOnWriteArrayList<GizWiFiActivatorEvent>()
    /**
     * Assigned by each test and closed in stop().
     */
    private lateinit var standIn: LanDeviceStub

    @Before
    fun start() {
        // Signs in anonymously against this server before each test, with a fixed phone id.
        TestHost.signInAnonymously(cloud, "provision-esptouch-phone")
    }

    @After
    fun stop() {
        // The SDK is deregistered first, then the stub and the server close.
        GizSDKManager.deregister()
        standIn.close()
        cloud.stop()
    }

    /** A device in AirLink mode of [productKey], not on the LAN ports. */
    private fun airLinkDevice(productKey: String) = LanDeviceStub(productKey, mac, "", TestHost.DATA_POINT_CONFIG,
        udpPort = 0, tcpPort = 0, reportIntervalMillis = 0, cloud = cloud, airLinkPort = 0).start().also {
        // Publishes the stub's AirLink target, which the sender reads, so the credentials go to
        // this stub.
        System.setProperty("esptouch.target", it.airLinkTarget)
    }

    /**
     * Every event goes into events before the test's own onEvent runs. Tests can therefore wait on
     * the list and also react inside the callback.
     */
    private suspend fun provide(timeout: Long, onEvent: (GizWiFiActivatorEvent) -> Unit = {}) = GizESPTouchSmartConfig.provideWiFiCredentialsWithAirLink(
        GizSDKManagerImpl.applicationContext, "HomeWiFi", "secret123", timeout, listOf(TestHost.PRODUCT_KEY)) { events += it; onEvent(it) }

    @Test
    fun theDeviceAnswersRegistersAndIsFoundInTheCloud() = runBlocking {
        standIn = airLinkDevice(TestHost.PRODUCT_KEY)

        val found = provide(20).getOrThrow()

        assertEquals(TestHost.PRODUCT_KEY to mac, found.productKey to found.mac)
        assertEquals(standIn.registeredDid, found.deviceId)
        assertEquals("HomeWiFi" to "secret123", standIn.wifiCredentials!!.let { it.ssid to it.password })
        // Here the search starts before the send-success and receive-success events, which come
        // between it and the search success.
        assertEquals(listOf(START_WIFI_CONFIG, START_SEND_WIFI_CONFIG, START_SEARCH_RANDOM_CODE, START_SEND_WIFI_CONFIG_SUCCESS,
            WIFI_CONFIG_RECV_SUCCESS, START_SEARCH_RANDOM_CODE_SUCCESS, WIFI_CONFIG_SUCCESS), events)
        // The report reaches the server separately from the result, so it is polled for up to 5 s
        // and must be the only one.
        val report = withTimeout(5000) { while (cloud.wifiConfigReports().isEmpty()) delay(50); cloud.wifiConfigReports().single() }
        assertEquals(TestHost.PRODUCT_KEY, report.productKey)
        assertTrue(report.body.getAsJsonObject("eventDetail").get("success").asBoolean)
    }

    @Test
    fun anotherProductsDeviceTimesOutAndStopCancels() = runBlocking {
        // The stub uses a different product key, so the search, filtered to TestHost.PRODUCT_KEY,
        // never finds it.
        standIn = airLinkDevice("fedcba9876543210fedcba9876543210")

        assertSame(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_TIMEOUT, provide(3).exceptionOrNull())
        assertEquals(WIFI_CONFIG_FAIL, events.last())
        // The device did register, so the timeout comes from the product filter and not from a
        // failed join.
        assertTrue(standIn.registeredDid != null)

        events.clear()
        // Runs on Dispatchers.IO so the run keeps going while this coroutine polls the events.
        val run = async(Dispatchers.IO) { provide(60) }
        // Stops only after the search has started, so the stop lands in the polling stage.
        withTimeout(5000) { while (START_SEARCH_RANDOM_CODE !in events) delay(20) }
        GizESPTouchSmartConfig.stopProvideWiFiCredentialsWithAirLink().getOrThrow()
        // The stopped run must finish, as a failure, within 5 s.
        assertTrue(withTimeout(5000) { run.await() }.isFailure)
        assertTrue(WIFI_CONFIG_CANCEL in events)
    }

    @Test
    fun aStopBeforeThePollingStartsEndsTheRunUnsent() = runBlocking {
        standIn = airLinkDevice(TestHost.PRODUCT_KEY)

        val result = withTimeout(10_000) {
            // Stopping from inside the START_SEND_WIFI_CONFIG callback ends the run before
            // anything goes out.
            provide(60) { if (it == START_SEND_WIFI_CONFIG) GizESPTouchSmartConfig.stopProvideWiFiCredentialsWithAirLink() }
        }
        // A stop this early still yields the timeout error.
        assertSame(GizActivatorException.GIZ_SDK_DEVICE_CONFIG_TIMEOUT, result.exceptionOrNull())
        assertTrue(WIFI_CONFIG_CANCEL in events)
        // Null credentials show that nothing reached the stub.
        assertNull(standIn.wifiCredentials)
    }
}
