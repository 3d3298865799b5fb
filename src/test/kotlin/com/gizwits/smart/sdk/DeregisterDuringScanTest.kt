package com.gizwits.smart.sdk

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A scan result registers a device (under GizDeviceManager's lock) while the app deregisters (under
 * the SDK manager's, then GizDeviceManager's): the device is refused and neither waits for the other.
 * Threads that deadlock stay blocked, so this class has no deregister after the test.
 */
@RunWith(RobolectricTestRunner::class)
class DeregisterDuringScanTest {
    @Test
    fun deviceRegisteredDuringDeregisterGetsNullWithoutDeadlock() {
        TestHost.start()
        GizSDKManager.initSDK(TestHost.configuration())
        val registered = CompletableFuture<GizDevice?>()
        thread(isDaemon = true) {
            synchronized(GizDeviceManager) {
                val deregister = thread(isDaemon = true) { GizSDKManager.deregister() }
                while (deregister.state != Thread.State.BLOCKED) Thread.sleep(1)
                registered.complete(GizDeviceManager.registerDevice(TestHost.PRODUCT_KEY, "A1B2C3D4E5F6"))
            }
        }
        assertNull(registered.get(5, TimeUnit.SECONDS))
    }
}
