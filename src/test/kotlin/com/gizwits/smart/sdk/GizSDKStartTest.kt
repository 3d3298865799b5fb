/*
 * Checks the SDK start-up lifecycle. The file logger exists before initSDK, initSDK marks the SDK
 * registered and keeps the given configuration, and deregister fires its listeners once and makes
 * the configuration unreadable. A second test shows that a null serverInfo is filled with a
 * default server, and that the product-key filter passes only the configured key until it is
 * turned off.
 */
package com.gizwits.smart.sdk

import com.gizwits.smart.sdk.exception.GizException
import com.gizwits.smart.sdk.log.FileLoggingTree
import com.gizwits.smart.sdk.log.GizLog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GizSDKStartTest {

    @Before
    fun start() = TestHost.start()

    @After
    fun deregister() = GizSDKManager.deregister()

    @Test
    fun initializersRunThenInitSdkRegistersAndDeregisterClears() {
        // The logger is already a FileLoggingTree before initSDK runs, so initSDK is not what
        // installs it.
        assertTrue(GizLog.logger is FileLoggingTree)
        assertFalse(GizSDKManager.isRegistered)
        var deregistered = 0
        // Counts onDeregister callbacks, so the test can check that one deregister fires them
        // exactly once.
        GizSDKManagerImpl.onDeregister { deregistered++ }

        val configuration = TestHost.configuration()
        GizSDKManager.initSDK(configuration)
        assertTrue(GizSDKManager.isRegistered)
        // assertSame: the SDK keeps the very configuration object it was given.
        assertSame(configuration, GizSDKManager.configuration)

        GizSDKManager.deregister()
        assertFalse(GizSDKManager.isRegistered)
        assertEquals(1, deregistered)
        // Once deregistered, reading the configuration throws the SDK_NOT_REGISTERED instance
        // itself.
        assertSame(GizException.SDK_NOT_REGISTERED, assertThrows(GizException::class.java) { GizSDKManager.configuration })
    }

    @Test
    fun initSdkFillsTheDefaultServerAndFiltersProductKeys() {
        // Before initSDK, even the configured product key fails the filter.
        assertFalse(GizSDKManagerImpl.isValidProductKey(TestHost.PRODUCT_KEY))
        // A null serverInfo makes initSDK fill in a default server, whose OpenAPI host is checked
        // next.
        val configuration = TestHost.configuration().apply { serverInfo = null }
        GizSDKManager.initSDK(configuration)
        assertEquals("smart-spa-us-app.example", GizSDKManager.configuration.serverInfo?.openAPIInfo)

        assertTrue(GizSDKManagerImpl.isValidProductKey(TestHost.PRODUCT_KEY))
        assertFalse(GizSDKManagerImpl.isValidProductKey("other"))
        // With the filter off, any product key passes.
        GizSDKManagerImpl.setDeviceFilterEnabled(false)
        assertTrue(GizSDKManagerImpl.isValidProductKey("other"))
    }
}
