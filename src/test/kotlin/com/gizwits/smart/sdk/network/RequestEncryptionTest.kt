package com.gizwits.smart.sdk.network

import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.TestHost
import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.stubs.openapi.OpenApiServer
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 15: OpenAPI calls go signed and encrypted with enableRequestEncryption (the default), plain without. */
@RunWith(RobolectricTestRunner::class)
class RequestEncryptionTest {
    private val cloud = OpenApiServer().start()
    private val users get() = GizSDKManager.getUserManager()

    @After
    fun tearDown() {
        GizSDKManager.deregister()
        cloud.stop()
    }

    @Test
    fun encryptedCallIsSignedAndItsEncryptedAnswerDecoded() {
        TestHost.signInAnonymously(cloud, "phone-encrypted")

        val login = cloud.received().last { it.method == "POST" && it.path == "/app/users" }
        assertTrue(login.signed)
        assertFalse(String(login.body).contains("\"phone-encrypted\""))
        assertEquals(cloud.findUser("phone-encrypted")!!.uid, users.userTokenStream.value?.userId)
    }

    @Test
    fun withEncryptionOffTheBodyGoesPlain() = runBlocking {
        TestHost.start()
        val configuration = TestHost.configuration(cloud.host)
        cloud.addApp(configuration.appID, configuration.appSecret)
        GizSDKManager.initSDK(GizConfiguration(configuration.appID, configuration.appSecret, configuration.productInfos, configuration.serverInfo, false, ""))

        users.registerWithAccount("bob", "pw").getOrThrow()

        val register = cloud.received().last { it.method == "POST" && it.path == "/app/users" }
        assertFalse(register.signed)
        assertEquals("bob", JsonParser.parseString(String(register.body)).asJsonObject["username"].asString)
    }
}
