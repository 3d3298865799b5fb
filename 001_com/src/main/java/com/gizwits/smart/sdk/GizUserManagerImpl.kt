/*
 * Keeps the signed-in user for the SDK as a singleton that passes account, verification-code,
 * password and device-binding requests on to OpenApiDataSource. The current login is held as a
 * nullable UserToken in a MutableStateFlow. Successful logins write the returned token into it,
 * while logout, deregister and a successful destroyAccount set it to null. A derived StateFlow
 * maps that token to UserState for subscribers. initialize must run first: it builds the scope the
 * state flow is shared in and restores a token from KeyStoreHelper, and reading userStateStream
 * before then throws because the property is lateinit.
 */
package com.gizwits.smart.sdk

import android.provider.Settings

import com.gizwits.smart.sdk.core.data.model.UserState
import com.gizwits.smart.sdk.core.data.model.UserToken
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.exception.GizUserException

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

import unnamed.KeyStoreHelper

object GizUserManagerImpl : GizUserManager {

    private val openApiDataSource: OpenApiDataSource = OpenApiDataSource.getInstance()

    /**用户管理器的协程作用域*/
    private lateinit var managerScope: CoroutineScope

    /**用户管理器的协程任务*/
    private lateinit var managerJob: Job

    /**
     * Holds the login state, where null means logged out. Every write here reaches both
     * getUserTokenStream and subscribeUserState.
     */
    private val userTokenStream = MutableStateFlow<UserToken?>(null)

    private lateinit var userStateStream: StateFlow<UserState>

    internal fun initialize(parentJob: Job) {

        // The SupervisorJob is a child of parentJob, so cancelling the parent stops the shared
        // state flow. A failing child coroutine does not cancel its siblings.
        managerJob = SupervisorJob(parentJob)
        managerScope = CoroutineScope(managerJob)

        // With WhileSubscribed, the token-to-state mapping runs only while someone collects.
        // Collectors see NotLoggedIn until the upstream emits its first value.
        userStateStream = userStateStream()
            .stateIn(
                scope = managerScope,
                started = SharingStarted.WhileSubscribed(),
                initialValue = UserState.NotLoggedIn
            )

        KeyStoreHelper.init()
        // A token is restored only when both "token" and "userId" are stored. The UserToken's date
        // is the current time, not a stored one.
        val token = KeyStoreHelper.get(GizSDKManagerImpl.applicationContext, "token")
        val userId = KeyStoreHelper.get(GizSDKManagerImpl.applicationContext, "userId")
        if (token != null && userId != null) {
            val authorizeData = UserToken(token, userId, Date())
            userTokenStream.value = authorizeData
        }

        managerScope.launch(context = Dispatchers.IO) { }
    }

    internal fun deregister() {
        // Clears the local login without any server request, unlike logout.
        userTokenStream.value = null
    }

    override suspend fun loginByAnonymous(): Result<Unit> {

        // ANDROID_ID is sent as the identity for the anonymous login.
        val androidId = Settings.Secure.getString(
            GizSDKManagerImpl.applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )

        val result = openApiDataSource.loginByAnonymous(androidId)
        result.onSuccess { userTokenStream.value = it }
        // The token is stored in the flow and then dropped from the result, so callers get only
        // success or the original failure.
        return result.map {  }
    }

    override suspend fun loginWithAccount(username: String, password: String): Result<Unit> {

        val result = openApiDataSource.loginWithAccount(username, password)
        result.onSuccess { userTokenStream.value = it }

        return result.map {  }
    }

    override suspend fun sendMobileLoginVerifyCode(phoneCode: String, phone: String, lang: String?): Result<Unit> {
        return openApiDataSource.sendMobileLoginVerifyCode(phoneCode, phone, lang)
    }

    override suspend fun loginWithMobile(phoneCode: String, phone: String, code: String): Result<Unit> {

        val result = openApiDataSource.loginWithMobile(phoneCode, phone, code)
        result.onSuccess { userTokenStream.value = it }

        return result.map {  }
    }

    override suspend fun sendEmailLoginVerifyCode(email: String, lang: String?): Result<Unit> {
        return openApiDataSource.sendEmailLoginVerifyCode(email, lang)
    }

    override suspend fun loginWithEmail(email: String, code: String): Result<Unit> {
        val result = openApiDataSource.loginWithEmail(email, code)
        result.onSuccess { userTokenStream.value = it }

        return result.map {  }
    }

    override suspend fun registerWithAccount(username: String, password: String): Result<UserToken> {
        // Registering does not change userTokenStream. The token is returned to the caller, who
        // can pass it to updateAuthorizeData.
        return openApiDataSource.registerWithAccount(username, password)
    }

    override suspend fun sendEmailForgotPasswordVerifyCode(email: String, lang: String?): Result<Unit> {
        return openApiDataSource.sendEmailLoginVerifyCode(email, lang)
    }

    override suspend fun sendMobileForgotPasswordVerifyCode(phoneCode: String, phone: String, lang: String?): Result<Unit> {
        return openApiDataSource.sendMobileLoginVerifyCode(phoneCode, phone, lang)
    }

    override suspend fun forgotWithMobile(phoneCode: String, phone: String, code: String, password: String): Result<Unit> {
        return openApiDataSource.forgotWithMobile(phoneCode, phone, code, password)
    }

    override suspend fun forgotWithEmail(email: String, code: String, password: String): Result<Unit> {
        return openApiDataSource.forgotWithEmail(email, code, password)
    }

    override suspend fun changePasswordWithOldPassword(oldPassword: String, newPassword: String): Result<Unit> {
        return openApiDataSource.changePasswordWithOldPassword(oldPassword, newPassword)
    }

    override suspend fun sendMobileRegisterVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String?
    ): Result<Unit> {
        return openApiDataSource.sendMobileLoginVerifyCode(phoneCode, phone, lang)
    }

    override suspend fun registerWithMobile(
        phoneCode: String,
        phone: String,
        code: String,
        password: String
    ): Result<UserToken> {
        return openApiDataSource.registerWithMobile(phoneCode, phone, code, password)
    }

    override suspend fun sendEmailRegisterVerifyCode(email: String, lang: String?): Result<Unit> {
        return openApiDataSource.sendEmailLoginVerifyCode(email, lang)
    }

    override suspend fun registerWithEmail(
        email: String,
        code: String,
        password: String
    ): Result<UserToken> {
        return openApiDataSource.registerWithEmail(email, code, password)
    }

    override suspend fun destroyAccount(): Result<Unit> {
        // Logout runs only after a successful destroy, and its own result is ignored. The caller
        // receives the destroy result.
        val data = openApiDataSource.destroyAccount()
        if (data.isSuccess){
            logout()
        }
        return data
    }

    override suspend fun bindDevice(mac: String, productKey: String, devAlias: String?, remark: String?): Result<Unit> {

        val bindResult =  openApiDataSource.bindDeviceWithMac(mac, productKey, devAlias, remark)
        return bindResult.map {  }
    }

    override suspend fun updateDeviceInfo(did: String, devAlias: String?, remark: String?): Result<Unit> {

        val result = openApiDataSource.updateDeviceInfo(did, devAlias, remark)
        // Same effect as map: a failure keeps its exception, and any success value is replaced by
        // Unit.
        return if (result.isFailure) { result } else { Result.success(Unit) }
    }

    override suspend fun bindDeviceWithPasscode(deviceId: String, passcode: String): Result<Unit> {
        val bindResult = openApiDataSource.bindDevice(deviceId, passcode)
        return bindResult.map {  }
    }

    override suspend fun unbindDevice(deviceId: String): Result<Unit> {
        val unbindResult = openApiDataSource.unbindDevice(deviceId)
        if (unbindResult.isFailure) { return unbindResult.map {  } }
        val unboundDevicesInfo = unbindResult.getOrThrow()
        // A request that returns normally still counts as failed unless this device id is in
        // successfulDeviceIds. For example, unbinding "a1" with successfulDeviceIds = ["b2"]
        // returns GIZ_SDK_OTHERWISE.
        val success = unboundDevicesInfo.successfulDeviceIds.contains(deviceId)
        return if (success) kotlin.run { Result.success(Unit) } else { Result.failure(GizUserException.GIZ_SDK_OTHERWISE) }
    }

    override suspend fun logout(): Result<Unit> {
        val result = openApiDataSource.logout()
        // The token is cleared whatever the server replies, so the local state is logged out even
        // when the request fails.
        userTokenStream.value = null
        return result
    }

    override fun subscribeUserState(): Flow<UserState> = userStateStream

    override fun getUserTokenStream(): StateFlow<UserToken?> = userTokenStream.asStateFlow()

    /**
     * 用户状态数据流
     */
    private fun userStateStream(): Flow<UserState> {

        // Emits exactly one state per token value: null becomes NotLoggedIn, and a token becomes
        // LoggedIn(token). Because StateFlow is conflated, rapid successive tokens may skip
        // intermediate states.
        return userTokenStream.transformLatest { token ->
            if (token == null) emit(UserState.NotLoggedIn) else emit(UserState.LoggedIn(token))
        }
    }

    override fun updateAuthorizeData(data: UserToken) {
        // Replaces the in-memory token and pushes it to every subscriber. KeyStoreHelper is not
        // written here.
        userTokenStream.value = data
    }

    override fun getAuthorizeData(): UserToken? {
        // Reads the stored values fresh instead of userTokenStream. Changes made by login, logout
        // or updateAuthorizeData show up here only if the store is updated as well.
        val token = KeyStoreHelper.get(GizSDKManagerImpl.applicationContext, "token")
        val userId = KeyStoreHelper.get(GizSDKManagerImpl.applicationContext, "userId")
        if (token != null && userId != null) {
            return UserToken(token, userId, Date())
        }
        return null
    }
}
