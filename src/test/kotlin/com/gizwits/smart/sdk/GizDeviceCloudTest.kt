/*
 * Drives a device through the cloud calls of a local OpenApiServer, after TestHost signs in an
 * anonymous user. The tests cover registering for a did and passcode, binding, updating alias and
 * remark, unbinding and rebinding by passcode. Device attributes set by hand play the part of the
 * cloud's bound list, which sets them in real use. Other tests decrypt a registration answer whose
 * length fills whole AES blocks and pass alias and remark through bind. The last test covers the
 * refusals: devices with no binding, devices no one has bound, and product keys outside the SDK's
 * filter. deregister after each test drops every registered device.
 */
package com.gizwits.smart.sdk

import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.exception.GizException
import com.gizwits.smart.sdk.exception.GizOpenApiException
import com.gizwits.smart.sdk.exception.GizUserException
import com.gizwits.smart.stubs.openapi.OpenApiServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 6: a device's registration, binding and cloud info against the OpenAPI stand-in. */
@RunWith(RobolectricTestRunner::class)
class GizDeviceCloudTest {
    private val cloud = OpenApiServer().start()
    private val mac = "A1B2C3D4E5F6"

    @Before
    fun start() {
        // Signs in anonymously under this Android id, so each test has a uid for the server to
        // bind devices to.
        TestHost.signInAnonymously(cloud, "android-id-2")
    }

    @After
    fun stop() {
        GizSDKManager.deregister()
        cloud.stop()
    }

    /**
     * The current user's id. It throws NullPointerException if no one is signed in.
     */
    private val uid get() = GizUserManagerImpl.userTokenStream.value!!.userId

    @Test
    fun registerBindUpdateAndUnbindReachTheCloud() = runBlocking {
        val device = GizDeviceManager.registerDevice(TestHost.PRODUCT_KEY, mac)!!
        // registerDevice returns the same object the SDK keeps under the device id.
        assertSame(device, GizSDKManager.getRegisteredDevice(device.id))

        // register() must come back with exactly one success device. Its did matches the server's
        // record for this product key and MAC.
        val registered = device.register().getOrThrow().successDevices.single()
        assertEquals(cloud.deviceByMac(TestHost.PRODUCT_KEY, mac)!!.did, registered.did)
        assertEquals("123456", registered.passcode)

        device.bind(null, null).getOrThrow()
        assertEquals(listOf(registered.did), cloud.boundDeviceIds(uid))
        // Waits up to 5 s for the bound-state flow to turn true.
        withTimeout(5000) { device.subscribeBoundState().first { it } }

        // The cloud's bound list hands the module the did and passcode (as GizMqttModuleFactory sets them).
        device[DeviceAttribute.DeviceId] = registered.did
        device[DeviceAttribute.DevicePasscode] = registered.passcode
        // The passcode flow shows the value just set as an attribute.
        assertEquals(registered.passcode, device.subscribeDevicePasscode().value)

        // The new name and remark must land both on the local device and in the server's binding
        // as alias and remark.
        device.updateDeviceInfo("Desk lamp", "study").getOrThrow()
        assertEquals("Desk lamp", device.name)
        assertEquals("study", device.remark)
        val binding = cloud.binding(uid, registered.did)!!
        assertEquals("Desk lamp" to "study", binding.alias to binding.remark)

        // The JSON form carries the device id, did, name, bound flag and an inactive LAN
        // capability.
        val json = device.toJsonObject()
        assertEquals(device.id, json.getString("id"))
        assertEquals(registered.did, json.getString("did"))
        assertEquals("Desk lamp", json.getString("name"))
        assertTrue(json.getBoolean("isBind"))
        assertFalse(json.getJSONObject("lanCapability").getBoolean("isActive"))

        // Unbinding empties the user's bound list on the server, and the bound-state flow then
        // turns false.
        device.unBind().getOrThrow()
        assertEquals(emptyList<String>(), cloud.boundDeviceIds(uid))
        withTimeout(5000) { device.subscribeBoundState().first { !it } }

        // Rebinds through the user manager with only the did and passcode, without using the
        // device object.
        GizSDKManager.getUserManager().bindDeviceWithPasscode(registered.did, registered.passcode).getOrThrow()
        assertEquals(listOf(registered.did), cloud.boundDeviceIds(uid))
    }

    @Test
    fun aRegistrationAnswerOfWholeBlocksLosesItsPadding() = runBlocking {
        // "did=<28 characters>&passcode=123456" is 48 bytes: three AES blocks and a whole block of padding.
        val did = cloud.deviceRegisters(TestHost.PRODUCT_KEY, mac, null, did = "0123456789abcdefghijklmnopqr")
        val registered = GizDeviceManager.registerDevice(TestHost.PRODUCT_KEY, mac)!!.register().getOrThrow().successDevices.single()
        assertEquals(did to "123456", registered.did to registered.passcode)
    }

    @Test
    fun bindingByMacSendsTheAliasAndRemark() = runBlocking {
        val device = GizDeviceManager.registerDevice(TestHost.PRODUCT_KEY, mac)!!
        val did = device.register().getOrThrow().successDevices.single().did
        // The alias and remark given to bind must reach the server's binding.
        device.bind("Hall lamp", "entry").getOrThrow()
        val binding = cloud.binding(uid, did)!!
        assertEquals("Hall lamp" to "entry", binding.alias to binding.remark)
    }

    @Test
    fun unboundOrUnknownDevicesFail() = runBlocking {
        val device = GizDeviceManager.registerDevice(TestHost.PRODUCT_KEY, mac)!!
        // With no binding, the SDK answers both calls with the same GIZ_SDK_DEVICE_NOT_BOUND
        // instance.
        assertSame(GizException.GIZ_SDK_DEVICE_NOT_BOUND, device.unBind().exceptionOrNull())
        assertSame(GizException.GIZ_SDK_DEVICE_NOT_BOUND, device.updateDeviceInfo("x", null).exceptionOrNull())

        // Registered in the cloud but bound to nobody: the cloud refuses both.
        device[DeviceAttribute.DeviceId] = device.register().getOrThrow().successDevices.single().did
        // The server's refusal reaches unBind as GIZ_SDK_OTHERWISE. updateDeviceInfo instead keeps
        // the server's error code in a GizOpenApiException, and the local name stays empty.
        assertSame(GizUserException.GIZ_SDK_OTHERWISE, device.unBind().exceptionOrNull())
        val refused = device.updateDeviceInfo("x", null).exceptionOrNull() as GizOpenApiException
        assertEquals(OpenApiServer.Errors.DEVICE_NOT_BOUND, refused.errorCode)
        assertEquals("", device.name)

        // A product key outside the filter makes registerDevice return null.
        assertNull(GizDeviceManager.registerDevice("ffffffffffffffffffffffffffffffff", mac))
        // Skipping the filter registers the device locally. register and bind then fail with
        // GIZ_SITE_PRODUCTKEY_INVALID, and the server binds nothing.
        val foreign = GizDeviceManager.registerDevice("ffffffffffffffffffffffffffffffff", mac, isValidateProductKey = false)!!
        assertSame(GizException.GIZ_SITE_PRODUCTKEY_INVALID, foreign.register().exceptionOrNull())
        assertSame(GizException.GIZ_SITE_PRODUCTKEY_INVALID, foreign.bind(null, null).exceptionOrNull())
        assertEquals(emptyList<String>(), cloud.boundDeviceIds(uid))

        GizSDKManager.deregister()
        // After deregister, the SDK no longer knows the device id.
        assertNull(GizSDKManager.getRegisteredDevice(device.id))
    }
}
