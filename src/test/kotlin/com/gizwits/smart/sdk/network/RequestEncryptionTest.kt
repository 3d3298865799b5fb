/*
 * Checks what the SDK's OpenAPI calls look like by reading what OpenApiServer recorded. With
 * encryption on, the login is signed and its body does not hold the phone id as plain JSON, yet
 * the decoded answer still yields the server's uid; with it off, the body is plain and unsigned.
 * The last test swaps GizLog's Timber tree to capture every message logged during register and
 * login.
 */
package com.gizwits.smart.sdk.network

import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.TestHost
import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.stubs.openapi.OpenApiServer
import com.google.gson.JsonParser
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import timber.log.Timber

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

        // The most recent POST /app/users, which is the anonymous login.
        val login = cloud.received().last { it.method == "POST" && it.path == "/app/users" }
        assertTrue(login.signed)
        assertFalse(String(login.body).contains("\"phone-encrypted\""))
        // The stored user id must equal the uid the server keeps for that phone, which needs the
        // encrypted answer decoded.
        assertEquals(cloud.findUser("phone-encrypted")!!.uid, users.userTokenStream.value?.userId)
    }

    private fun startWithEncryptionOff() {
        TestHost.start()
        val configuration = TestHost.configuration(cloud.host)
        cloud.addApp(configuration.appID, configuration.appSecret)
        // The same configuration as TestHost gives, but with the fifth argument false, which turns
        // encryption off; the app is added to the server before initSDK.
        GizSDKManager.initSDK(GizConfiguration(configuration.appID, configuration.appSecret, configuration.productInfos, configuration.serverInfo, false, ""))
    }

    @Test
    fun withEncryptionOffTheBodyGoesPlain() = runBlocking {
        startWithEncryptionOff()

        users.registerWithAccount("bob", "pw").getOrThrow()

        val register = cloud.received().last { it.method == "POST" && it.path == "/app/users" }
        assertFalse(register.signed)
        assertEquals("bob", JsonParser.parseString(String(register.body)).asJsonObject["username"].asString)
    }

    @Test
    fun theLogHoldsNoPasswordOrToken() = runBlocking {
        startWithEncryptionOff()
        val logged = CopyOnWriteArrayList<String>()
        // The previous logger is restored in finally, so a failing call does not leave the
        // capturing tree in place.
        val logger = GizLog.logger
        GizLog.logger = object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { logged += message }
        }
        try {
            users.registerWithAccount("carol", "pw-5e1d").getOrThrow()
            users.loginWithAccount("carol", "pw-5e1d").getOrThrow()
        } finally {
            GizLog.logger = logger
        }

        // Shows that requests were logged at all, so the next assertion cannot pass on an empty
        // log.
        assertTrue(logged.any { it.startsWith("fetch Request: POST") })
        // Neither the password nor the token from the login may appear in any message.
        assertFalse(logged.any { "pw-5e1d" in it || users.userTokenStream.value!!.token in it })
    }
}
