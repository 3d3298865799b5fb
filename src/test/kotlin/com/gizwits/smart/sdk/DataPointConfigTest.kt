/*
 * Exercises product data-point configs. Devices wait for a config the server does not have yet,
 * and the raw JSON is served from memory, then from a file under filesDir/productConfig. When that
 * file is too old, it is still returned at once and then replaced in the background. cleanCache
 * removes the file and the log lines. Each test registers the app with a local OpenApiServer
 * before initSDK, and each config carries a name, so a stale answer can be told from a fresh one
 * by plain string equality.
 */
package com.gizwits.smart.sdk

import com.gizwits.smart.sdk.log.FileLoggingTree
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.stubs.openapi.OpenApiServer
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 4: data-point configs from the OpenAPI stand-in, their file cache and cleanCache. */
@RunWith(RobolectricTestRunner::class)
class DataPointConfigTest {
    private val cloud = OpenApiServer().start()
    private val configuration = TestHost.configuration(cloud.host)

    /**
     * Two attributes: a bool and a uint8 whose uint_spec max of 100 is read back as the parsed
     * maxCount.
     */
    private fun config(name: String) = """{"name": "$name", "product_key": "${TestHost.PRODUCT_KEY}", "entities": [{"display_name": "main",
        "attrs": [{"id": 0, "name": "power", "data_type": "bool", "type": "status_writable"},
                  {"id": 1, "name": "brightness", "data_type": "uint8", "type": "status_writable", "uint_spec": {"min": 0, "max": 100, "ratio": 1, "addition": 0}}]}]}"""

    /**
     * A getter, so the path is resolved each time it is read, after the test setup has run, rather
     * than when the instance is built.
     */
    private val cacheFile
        get() = File(GizSDKManagerImpl.applicationContext.filesDir, "productConfig/${cloud.host}/${TestHost.PRODUCT_KEY}.json")

    @Before
    fun start() {
        TestHost.start()
        // The server accepts the SDK's requests only after this app id and secret are registered
        // with it.
        cloud.addApp(configuration.appID, configuration.appSecret)
        GizSDKManager.initSDK(configuration)
    }

    @After
    fun stop() {
        GizSDKManager.deregister()
        cloud.stop()
    }

    @Test
    fun devicesWaitForTheirProductConfigAndUnknownProductsGetNone() = runBlocking {
        // The !! fails the test if registerDevice refuses the configured product key.
        val device = GizDeviceManager.registerDevice(TestHost.PRODUCT_KEY, "A1B2C3D4E5F6")!!
        // The server holds no config yet, so nothing is returned and nothing is cached on disk.
        assertNull(GizSDKManager.getProductDataPointConfig(TestHost.PRODUCT_KEY))
        assertFalse(cacheFile.exists())

        // The device retries (1 s, 2 s, ...) until the cloud has the config.
        cloud.putDataPointConfig(TestHost.PRODUCT_KEY, config("Lamp"))
        // The flow emits null until a config is parsed. The 10 s bound leaves room for the growing
        // retry delays: 1 s, then 2 s, and so on.
        val parsed = withTimeout(10_000) { device.subscribeDataPointConfig().filterNotNull().first() }
        assertEquals(listOf("power", "brightness"), parsed.entities.single().attrs.map { it.name })
        assertEquals(100.0, parsed.entities.single().attrs[1].intSpecification.maxCount, 0.0)
        assertEquals("Lamp", withTimeout(5000) { device.subscribeProductName().filterNotNull().first() })
        // The raw JSON text comes back exactly as the server holds it, and the same text is
        // written to the cache file.
        assertEquals(config("Lamp"), GizSDKManager.getProductDataPointConfig(TestHost.PRODUCT_KEY))
        assertEquals(config("Lamp"), cacheFile.readText())
    }

    @Test
    fun theFileCacheServesUntilItExpiresAndCleanCacheEmptiesItAndTheLogs() = runBlocking {
        cloud.putDataPointConfig(TestHost.PRODUCT_KEY, config("Lamp"))
        // The first fetch fills both the memory cache and the file.
        assertEquals(config("Lamp"), GizSDKManager.getProductDataPointConfig(TestHost.PRODUCT_KEY))
        // The server now holds a different name, so every later answer shows whether it came from
        // a cache or from the server.
        cloud.putDataPointConfig(TestHost.PRODUCT_KEY, config("Lamp 2"))

        GizSDKManager.initSDK(configuration) // a new start: the memory cache is gone, the file stays
        // Still the old name: the fresh file answers even though the server has the new config.
        assertEquals(config("Lamp"), GizSDKManager.getProductDataPointConfig(TestHost.PRODUCT_KEY))

        GizSDKManager.initSDK(configuration)
        // Setting the modification time eight days back makes the SDK treat the file as expired.
        cacheFile.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
        // An expired file still answers at once; the fresh config replaces it in the background.
        assertEquals(config("Lamp"), GizSDKManager.getProductDataPointConfig(TestHost.PRODUCT_KEY))
        // Polls every 50 ms until the background refresh has rewritten the file, and fails after 5
        // s.
        withTimeout(5000) { while (cacheFile.readText() != config("Lamp 2")) delay(50) }

        // A known line lets the test check after cleanCache that the logs no longer hold it.
        GizLog.logger.i("a line for the log file")
        // The file list is taken before cleaning, so the same files can be checked afterwards.
        val logs = (GizLog.logger as FileLoggingTree).getLogFiles()
        assertTrue(logs.isNotEmpty())
        GizSDKManager.cleanCache().getOrThrow()
        assertFalse(cacheFile.exists())
        // Each log file either no longer exists or no longer contains the line.
        assertTrue(logs.none { it.exists() && it.readText().contains("a line for the log file") })
    }
}
