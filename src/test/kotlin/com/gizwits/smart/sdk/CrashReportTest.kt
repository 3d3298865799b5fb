/*
 * Checks two reporting paths against a local OpenApiServer. Uncaught exceptions reach its
 * crash-report store only when their stack points into SDK code, and a Wi-Fi-config report keeps
 * the product key it was started with. Each test starts TestHost and calls initSDK against the
 * server's host. After each test, deregister and stopping the server clear that state. The crash
 * test must wait for the SDK's default handler before throwing. It also gives a wrongly reported
 * app crash time to arrive before asserting there is none.
 */
package com.gizwits.smart.sdk

import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent
import com.gizwits.smart.sdk.log.GizConfigLog
import com.gizwits.smart.sdk.log.GizReportDevice
import com.gizwits.smart.sdk.log.GizWifiConfigLogReport
import com.gizwits.smart.stubs.openapi.OpenApiServer
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 15a: an uncaught SDK crash is reported to the stand-in's /api/store/, an app crash is not; job 15b: a
 * Wi-Fi-config report goes to its product's dist-net.
 */
@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets a freshly started server
     * with its own recorded reports.
     */
    private val cloud = OpenApiServer().start()

    @Before
    fun start() {
        TestHost.start()
        GizSDKManager.initSDK(TestHost.configuration(cloud.host))
    }

    @After
    fun stop() {
        GizSDKManager.deregister()
        cloud.stop()
    }

    /**
     * Polls on the real clock every 50 ms and returns on the first check after the condition
     * holds. After 5000 ms check throws an IllegalStateException naming what was awaited.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /**
     * The thread dies from the exception, so it goes to the default uncaught handler. join returns
     * only after that handler has run on the dying thread.
     */
    private fun crashThread(throwable: Throwable) = Thread { throw throwable }.apply { start(); join() }

    @Test
    fun sdkCrashesReachTheCloudAppCrashesDoNot() {
        // initSDK installs the handler about a second later (once per process).
        waitUntil("the crash handler") { Thread.getDefaultUncaughtExceptionHandler() is CustomUncaughtExceptionHandler }

        // Its only frame is an app class outside the SDK package, so the handler must treat it as
        // an app crash and send nothing.
        crashThread(IllegalArgumentException("app failure").apply {
            stackTrace = arrayOf(StackTraceElement("com.example.app.MainActivity", "onClick", "MainActivity.kt", 12))
        })
        // Created inside this test, so its stack trace includes frames of this test class under
        // com.gizwits.smart.sdk. That is what makes it count as an SDK crash.
        crashThread(IllegalStateException("sdk failure"))

        // The thrown exception's type, message and stack frames are read from the first entry of
        // the report's exception.values array.
        fun exceptionOf(report: JsonObject) = report.getAsJsonObject("exception").getAsJsonArray("values")[0].asJsonObject
        waitUntil("the crash report") { cloud.crashReports().any { exceptionOf(it).get("value").asString == "sdk failure" } }
        // The SDK report arriving shows that uploads work, and the 300 ms pause gives a wrong
        // app-crash report time to arrive as well.
        Thread.sleep(300)
        assertTrue(cloud.crashReports().none { exceptionOf(it).get("value").asString == "app failure" })
        // single also fails the test if the SDK crash was reported more than once.
        val report = cloud.crashReports().single { exceptionOf(it).get("value").asString == "sdk failure" }
        val exception = exceptionOf(report)
        assertEquals("IllegalStateException", exception.get("type").asString)
        val frames = exception.getAsJsonObject("stacktrace").getAsJsonArray("frames")
        // Each frame's package field holds the frame's class name, so at least one frame must come
        // from this test class.
        assertTrue(frames.any { it.asJsonObject.get("package").asString.startsWith("com.gizwits.smart.sdk.CrashReportTest") })
        assertEquals("error", report.get("level").asString)
        assertEquals("sdk failure", report.getAsJsonObject("extra").get("message").asString)
    }

    @Test
    fun aWifiConfigReportKeepsItsProductKeyWhenTheDeviceHasNone() {
        val configuration = TestHost.configuration(cloud.host)
        // Registers the SDK's app id and secret with the server so the report upload is accepted.
        cloud.addApp(configuration.appID, configuration.appSecret)
        GizWifiConfigLogReport.sharedInstance.run {
            initData(TestHost.PRODUCT_KEY, "HomeWiFi", 0, 20, false)
            // The device carries a null product key, so the report must fall back to the key
            // passed to initData.
            updateDevice(GizReportDevice("A1B2C3D4E5F9", null))
            appendEvent(GizConfigLog(GizWiFiActivatorEvent.START_WIFI_CONFIG, "start"))
            appendEvent(GizConfigLog(GizWiFiActivatorEvent.WIFI_CONFIG_SUCCESS, "done"))
        }
        // Reports are sent in the background, so the test polls until the server has recorded one.
        waitUntil("the Wi-Fi-config report") { cloud.wifiConfigReports().isNotEmpty() }
        assertEquals(TestHost.PRODUCT_KEY, cloud.wifiConfigReports().single().productKey)
    }
}
