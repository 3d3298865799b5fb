/*
 * Runs user-account calls through GizSDKManager.getUserManager() against a local OpenApiServer
 * that has this app registered. The calls are anonymous, account, phone-code and email-code
 * sign-up and login, password reset and change, logout, and account removal. The server keeps the
 * codes it issues, and codeFor hands them to the test, keyed by email or by the phone with its +86
 * prefix. Other tests cover the order of user states, a token restored from storage after
 * initialize, a token replaced by hand, and calls made after deregister. State that the SDK stores
 * in the background is checked by polling with await on the real clock, since Robolectric's clock
 * does not advance.
 */
package com.gizwits.smart.sdk

import android.provider.Settings
import com.gizwits.smart.sdk.core.data.model.UserInfo
import com.gizwits.smart.sdk.core.data.model.UserState
import com.gizwits.smart.sdk.core.data.model.UserToken
import com.gizwits.smart.sdk.exception.GizOpenApiException
import com.gizwits.smart.stubs.openapi.OpenApiServer
import com.gizwits.smart.stubs.openapi.OpenApiServer.Errors
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 3: user accounts through GizSDKManager.getUserManager() against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class GizUserManagerTest {
    /**
     * Built here but started in setUp, before its host is put into the SDK configuration.
     */
    private val server = OpenApiServer()
    /**
     * A getter, so the manager is looked up from GizSDKManager on each use.
     */
    private val users get() = GizSDKManager.getUserManager()

    @Before
    fun setUp() {
        TestHost.start()
        server.start()
        val configuration = TestHost.configuration(server.host)
        server.addApp(configuration.appID, configuration.appSecret)
        GizSDKManager.initSDK(configuration)
    }

    @After
    fun tearDown() {
        GizSDKManager.deregister()
        server.stop()
    }

    @Test
    fun anonymousLoginSignsInTheDevicesUser() = runBlocking {
        // The anonymous login sends this ANDROID_ID, and the server then lists the user under it.
        Settings.Secure.putString(GizSDKManagerImpl.applicationContext.contentResolver, Settings.Secure.ANDROID_ID, "android-id-1")
        users.loginByAnonymous().getOrThrow()

        val user = server.findUser("android-id-1")!!
        assertTrue(user.isAnonymous)
        assertEquals(user.uid, users.userTokenStream.value?.userId)
    }

    @Test
    fun accountRegisterAndLoginWithTheirErrors() = runBlocking {
        users.registerWithAccount("alice", "pw").getOrThrow()
        // A second sign-up with the same account name fails with the server's USER_EXISTS code.
        assertError(Errors.USER_EXISTS, users.registerWithAccount("alice", "other"))
        assertError(Errors.PASSWORD_WRONG, users.loginWithAccount("alice", "wrong"))
        assertError(Errors.USER_NOT_EXIST, users.loginWithAccount("bob", "pw"))
        // None of the failed logins left a token behind.
        assertNull(users.userTokenStream.value)

        users.loginWithAccount("alice", "pw").getOrThrow()
        assertEquals(server.findUser("alice")!!.uid, users.userTokenStream.value?.userId)
    }

    @Test
    fun phoneCodeRegisterThenCodeLogin() = runBlocking {
        users.sendMobileRegisterVerifyCode("86", PHONE).getOrThrow()
        // A wrong code is refused. The right one is the code the server issued for the phone with
        // its +86 prefix.
        assertError(Errors.CODE_INVALID, users.registerWithPhone("86", PHONE, "pw", WRONG_CODE))
        users.registerWithPhone("86", PHONE, "pw", server.codeFor(PLUS_PHONE)!!).getOrThrow()

        users.sendMobileLoginVerifyCode("86", PHONE).getOrThrow()
        users.loginWithMobile("86", PHONE, server.codeFor(PLUS_PHONE)!!).getOrThrow()
        assertEquals(server.findUser(PLUS_PHONE)!!.uid, users.userTokenStream.value?.userId)
    }

    @Test
    fun emailCodeRegisterThenCodeLogin() = runBlocking {
        users.sendEmailRegisterVerifyCode(MAIL).getOrThrow()
        users.registerWithEmail(MAIL, "pw", server.codeFor(MAIL)!!).getOrThrow()

        users.sendEmailLoginVerifyCode(MAIL).getOrThrow()
        assertError(Errors.CODE_INVALID, users.loginWithEmail(MAIL, WRONG_CODE))
        users.loginWithEmail(MAIL, server.codeFor(MAIL)!!).getOrThrow()
        assertEquals(server.findUser(MAIL)!!.uid, users.userTokenStream.value?.userId)
    }

    @Test
    fun forgotPasswordByPhoneAndByEmailSetsTheNewPassword() = runBlocking {
        phoneUser()
        users.sendMobileForgotPasswordVerifyCode("86", PHONE).getOrThrow()
        users.forgotWithMobile("86", PHONE, server.codeFor(PLUS_PHONE)!!, "phoneNew").getOrThrow()
        // A user created by phone can log in as an account named by the prefixed number, using the
        // new password.
        users.loginWithAccount(PLUS_PHONE, "phoneNew").getOrThrow()

        mailUser()
        users.sendEmailForgotPasswordVerifyCode(MAIL).getOrThrow()
        users.forgotWithEmail(MAIL, server.codeFor(MAIL)!!, "mailNew").getOrThrow()
        users.loginWithAccount(MAIL, "mailNew").getOrThrow()
    }

    @Test
    fun changePasswordNeedsTheOldOne() = runBlocking {
        accountUser("carol")
        assertError(Errors.PASSWORD_WRONG, users.changePasswordWithOldPassword("wrong", "new"))
        users.changePasswordWithOldPassword("pw", "new").getOrThrow()
        users.loginWithAccount("carol", "new").getOrThrow()
    }

    @Test
    fun logoutEndsTheSessionHereAndInTheCloud() = runBlocking {
        accountUser("dave")
        // The token is kept from before logout so the test can check that the server no longer
        // accepts it.
        val token = users.userTokenStream.value!!.token
        users.logout().getOrThrow()

        assertNull(users.userTokenStream.value)
        assertFalse(server.isTokenValid(token))
        // The stored authorize data is cleared after logout returns, so the test polls for it.
        await { users.getAuthorizeData() == null }
    }

    @Test
    fun destroyTheLoggedInAccountOrOneByPhoneOrEmailCode() = runBlocking {
        accountUser("erin")
        // Removing the logged-in account also clears the local token.
        users.destroyAccount().getOrThrow()
        assertNull(server.findUser("erin"))
        assertNull(users.userTokenStream.value)

        phoneUser()
        users.sendMobileDestroyVerifyCode("86", PHONE).getOrThrow()
        users.destroyWithPhone("86", PHONE, server.codeFor(PLUS_PHONE)!!).getOrThrow()
        assertNull(server.findUser(PLUS_PHONE))

        mailUser()
        users.sendEmailDestroyVerifyCode(MAIL).getOrThrow()
        users.destroyWithEmail(MAIL, server.codeFor(MAIL)!!).getOrThrow()
        assertNull(server.findUser(MAIL))
    }

    @Test
    fun subscribeUserStateShowsEachChange() = runBlocking {
        users.registerWithAccount("frank", "pw").getOrThrow()
        val states = Collections.synchronizedList(mutableListOf<UserState>())
        // Unconfined: each state is taken in the emitting thread, before the SDK moves on.
        val collector = launch(Dispatchers.Unconfined) { users.subscribeUserState().collect { states += it } }
        // Registration does not log in, so the collector first sees NotLoggedIn. Clearing the list
        // leaves only the states that follow the login.
        await { states.lastOrNull() == UserState.NotLoggedIn }
        states.clear()

        users.loginWithAccount("frank", "pw").getOrThrow()
        await { states.lastOrNull() is UserState.Logged }
        // The logout result is ignored. Only the state it produces is checked.
        users.logout()
        await { states.lastOrNull() == UserState.NotLoggedIn }
        collector.cancel()

        // The expected user info holds the server's uid, the non-anonymous flag and the account
        // name, with every other field null.
        val info = UserInfo(server.findUser("frank")!!.uid, false, "frank", null, null, null, null, null, null, null, null)
        // Exactly three states, in order, with no repeats between login and logout.
        assertEquals(listOf(UserState.LoggingIn, UserState.Logged(info), UserState.NotLoggedIn), states.toList())
    }

    @Test
    fun theTokenSurvivesARestart() = runBlocking {
        accountUser("gina")
        val token = users.userTokenStream.value!!
        await { users.getAuthorizeData()?.token == token.token } // kept in KeyStore + preferences

        // Reruns the start-up initialize, which reloads the token from storage into
        // userTokenStream.
        GizUserManagerImpl.initialize(GizSDKManagerImpl.rootJob) // what the app's start runs
        val restored = users.userTokenStream.value!!
        assertEquals(token.token to token.userId, restored.token to restored.userId)
        assertNotEquals(token.expiredAt, restored.expiredAt) // read back from storage, which keeps no expiry
        // The restored token also moves the user state to Logged with the same user id.
        val logged = withTimeout(5000) { users.subscribeUserState().first { it is UserState.Logged } } as UserState.Logged
        assertEquals(token.userId, logged.userInfo.userId)
    }

    @Test
    fun updateAuthorizeDataReplacesTheStoredTokenTheSdkSends() = runBlocking {
        accountUser("hank")
        // A token the server never issued.
        val other = UserToken("not-a-token", "uid-x", null)
        users.updateAuthorizeData(other)

        assertEquals(other, users.userTokenStream.value)
        await { users.getAuthorizeData()?.let { it.token to it.userId } == other.token to other.userId }
        // The SDK now sends the replaced token, so the server answers TOKEN_INVALID.
        assertError(Errors.TOKEN_INVALID, users.changePasswordWithOldPassword("pw", "new"))
    }

    @Test
    fun callsWhileTheSdkIsNotRegisteredCarryNoAppIdAndAreRefused() = runBlocking {
        users.registerWithAccount("ivan", "pw").getOrThrow()
        GizSDKManager.deregister()

        // Without a registered SDK the request carries no app id, so the server answers
        // APP_ID_INVALID and no token is kept.
        assertError(Errors.APP_ID_INVALID, users.loginWithAccount("ivan", "pw"))
        assertNull(users.userTokenStream.value)
    }

    private suspend fun accountUser(name: String) {
        users.registerWithAccount(name, "pw").getOrThrow()
        users.loginWithAccount(name, "pw").getOrThrow()
    }

    private suspend fun phoneUser() {
        users.sendMobileRegisterVerifyCode("86", PHONE).getOrThrow()
        users.registerWithPhone("86", PHONE, "pw", server.codeFor(PLUS_PHONE)!!).getOrThrow()
    }

    private suspend fun mailUser() {
        users.sendEmailRegisterVerifyCode(MAIL).getOrThrow()
        users.registerWithEmail(MAIL, "pw", server.codeFor(MAIL)!!).getOrThrow()
    }

    /**
     * Casts the failure to GizOpenApiException and compares its error code. If the call succeeded,
     * casting null throws and the test fails.
     */
    private fun assertError(code: Int, result: Result<*>) =
        assertEquals(code, (result.exceptionOrNull() as GizOpenApiException).errorCode)

    /** Polls (Robolectric's clock stands still, so no System time here) for up to 5 s. */
    private fun await(condition: () -> Boolean) {
        // 250 tries 20 ms apart is about 5 s. After that, one last check throws
        // IllegalStateException.
        repeat(250) { if (condition()) return; Thread.sleep(20) }
        check(condition()) { "condition not met in 5 s" }
    }

    private companion object {
        const val PHONE = "13800000000"
        /**
         * The server keys phone users and their codes by this prefixed form.
         */
        const val PLUS_PHONE = "+86$PHONE"
        const val MAIL = "user@mail.example"
        const val WRONG_CODE = "000000"
    }
}
