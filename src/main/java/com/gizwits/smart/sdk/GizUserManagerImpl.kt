/*
 * Holds the signed-in user's token in one state flow that each login method and
 * updateAuthorizeData write, and that logout and deregister clear. It saves every change to a key
 * store and derives a user state stream from the token. initialize must run first: it builds the
 * supervisor scope, restores a saved token and starts the saving collector, and subscribeUserState
 * reads a stream that only initialize assigns. Most other methods forward to OpenApiDataSource;
 * the login methods also publish the returned token on success and drop the payload.
 */
package com.gizwits.smart.sdk

import android.provider.Settings
import com.gizwits.smart.sdk.core.data.model.UserState
import com.gizwits.smart.sdk.core.data.model.UserToken
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.exception.GizUserException
import com.gizwits.smart.sdk.extend.maskHalfString
import com.gizwits.smart.sdk.log.GizLog
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import unnamed.KeyStoreHelper

object GizUserManagerImpl : GizUserManager {
    internal val openApiDataSource: OpenApiDataSource = OpenApiDataSource.getInstance()

    /**
     * Setting a value equal to the current one emits nothing, so the saving collector and the user
     * state stream only react to real changes.
     */
    private val _userTokenStream = MutableStateFlow<UserToken?>(null)
    override val userTokenStream: StateFlow<UserToken?>
        get() = _userTokenStream.asStateFlow()

    /**
     * A MutableStateFlow never rejects tryEmit, but Date compares by milliseconds, so two refresh
     * calls in the same millisecond produce one emission.
     */
    private val _refreshSignalStream = MutableStateFlow(Date())
    val refreshSignalStream: StateFlow<Date>
        get() = _refreshSignalStream.asStateFlow()

    override fun updateAuthorizeData(data: UserToken) {
        _userTokenStream.value = data
    }

    fun refreshBoundDeviceList() {
        _refreshSignalStream.tryEmit(Date())
    }

    /**
     * Reads the key store instead of the flow, so it returns what the collector last saved. If
     * either key is missing it returns null, and the date is the time of this call.
     */
    override fun getAuthorizeData(): UserToken? {
        val token = KeyStoreHelper.get(GizSDKManagerImpl.applicationContext, "token")
        val uid = KeyStoreHelper.get(GizSDKManagerImpl.applicationContext, "userId")

        return if (token != null && uid != null) UserToken(token, uid, Date()) else null
    }

    /**
     * These are assigned only in initialize; calling subscribeUserState earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var managerJob: Job
    private lateinit var managerScope: CoroutineScope

    private lateinit var userStateStream: StateFlow<UserState>
    internal fun initialize(parentJob: Job) {
        // The supervisor is a child of parentJob, so cancelling the parent stops the collector and
        // the sharing below. A failing child does not cancel its siblings.
        managerJob = SupervisorJob(parentJob)
        managerScope = CoroutineScope(managerJob)

        // WhileSubscribed runs the upstream, including the user info retry loop, only while
        // someone collects. Until the upstream emits, collectors see NotLoggedIn.
        userStateStream = userStateStream().stateIn(
            scope = managerScope,
            started = SharingStarted.WhileSubscribed(),
            initialValue = UserState.NotLoggedIn
        )

        // 恢复已保存的认证信息
        KeyStoreHelper.init()

        // These reads come after KeyStoreHelper.init.
        val token = KeyStoreHelper.get(GizSDKManagerImpl.applicationContext, "token")
        val uid = KeyStoreHelper.get(GizSDKManagerImpl.applicationContext, "userId")

        // The token is restored only if both keys are present. Because it is set before the
        // collector starts, the collector receives it as the current value and saves the same two
        // entries once more.
        if (token != null && uid != null) {
            val userToken = UserToken(token, uid, Date())
            _userTokenStream.value = userToken
        }


        // 监听认证信息变化并持久化
        managerScope.launch(Dispatchers.IO) {
            // launchIn starts a child of this IO coroutine. A non-null token saves both keys and a
            // null token deletes both, so the store always follows the latest value.
            _userTokenStream.onEach { userToken ->
                if (userToken != null) {
                    // Only masked halves of the token and uid reach the log.
                    GizLog.logger.d(
                        "User Token Change: token(%s) uid(%s)",
                        userToken.token.maskHalfString(),
                        userToken.userId.maskHalfString()
                    )

                    KeyStoreHelper.save(GizSDKManagerImpl.applicationContext, "token", userToken.token)
                    KeyStoreHelper.save(GizSDKManagerImpl.applicationContext, "userId", userToken.userId)

                } else {
                    KeyStoreHelper.delete(GizSDKManagerImpl.applicationContext, "token")
                    KeyStoreHelper.delete(GizSDKManagerImpl.applicationContext, "userId")
                }
            }.launchIn(this)
        }
    }

    /**
     * Clears the token without a network call. The collector deletes the keys and the user state
     * becomes NotLoggedIn.
     */
    internal fun deregister() {
        _userTokenStream.value = null
    }

    override suspend fun loginByAnonymous(): Result<Unit> {
        // The ANDROID_ID serves as the anonymous account's device id.
        val deviceId = Settings.Secure.getString(GizSDKManagerImpl.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        val r = openApiDataSource.loginByAnonymous(deviceId)
        r.onSuccess { _userTokenStream.value = it }
        // map turns a successful token into Unit and passes a failure through unchanged.
        return r.map { }
    }

    override suspend fun loginWithAccount(
        username: String,
        password: String,
    ): Result<Unit> {
        val r = openApiDataSource.loginWithAccount(username, password)
        r.onSuccess { _userTokenStream.value = it }
        return r.map { }
    }

    override suspend fun sendMobileLoginVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String?,
    ): Result<Unit> {
        // Verify code requests only forward the call; they never touch the token.
        return openApiDataSource.sendMobileLoginVerifyCode(phoneCode, phone, lang)
    }

    override suspend fun loginWithMobile(
        phoneCode: String,
        phone: String,
        code: String,
    ): Result<Unit> {
        val r = openApiDataSource.loginWithMobile(phoneCode, phone, code)
        r.onSuccess { _userTokenStream.value = it }
        return r.map { }
    }

    override suspend fun sendEmailLoginVerifyCode(email: String, lang: String?): Result<Unit> {
        return openApiDataSource.sendEmailLoginVerifyCode(email, lang)
    }

    override suspend fun loginWithEmail(
        email: String,
        code: String,
    ): Result<Unit> {
        val r = openApiDataSource.loginWithEmail(email, code)
        r.onSuccess { _userTokenStream.value = it }
        return r.map { }
    }

    override suspend fun registerWithAccount(
        username: String,
        password: String,
    ): Result<Unit> {
        // Registration does not sign the user in; the token stream is left unchanged.
        return openApiDataSource.registerWithAccount(username, password)
    }

    override suspend fun sendMobileRegisterVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String?,
    ): Result<Unit> {
        return openApiDataSource.sendMobileRegisterVerifyCode(phoneCode, phone, lang)
    }

    override suspend fun registerWithPhone(
        phoneCode: String,
        phone: String,
        password: String,
        code: String,
    ): Result<Unit> {
        return openApiDataSource.registerWithPhone(phoneCode, phone, password, code)
    }

    override suspend fun sendEmailRegisterVerifyCode(email: String, lang: String?): Result<Unit> {
        return openApiDataSource.sendEmailRegisterVerifyCode(email, lang)
    }

    override suspend fun registerWithEmail(
        email: String,
        password: String,
        code: String,
    ): Result<Unit> {
        return openApiDataSource.registerWithEmail(email, password, code)
    }

    /**
     * Uses the same data source call as sendEmailLoginVerifyCode.
     */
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

    /**
     * On success this calls logout, which clears the token even if its own request fails. The
     * logout result is ignored and the destroy result is returned.
     */
    override suspend fun destroyAccount(): Result<Unit> {
        val data = openApiDataSource.destroyAccount()
        if (data.isSuccess){
            logout()
        }
        return data
    }

    override suspend fun sendMobileDestroyVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String?,
    ): Result<Unit> {
        return openApiDataSource.sendMobileDestroyVerifyCode(phoneCode, phone, lang)
    }

    override suspend fun destroyWithPhone(
        phoneCode: String,
        phone: String,
        code: String,
    ): Result<Unit> {
        return openApiDataSource.destroyWithPhone(phoneCode, phone, code)
    }

    override suspend fun sendEmailDestroyVerifyCode(email: String, lang: String?): Result<Unit> {
        return openApiDataSource.sendEmailDestroyVerifyCode(email, lang)
    }

    override suspend fun destroyWithEmail(
        email: String,
        code: String,
    ): Result<Unit> {
        return openApiDataSource.destroyWithEmail(email, code)
    }

    override suspend fun bindDevice(
        mac: String,
        productKey: String,
        devAlias: String?,
        remark: String?,
    ): Result<Unit> {
        // The data source payload is dropped.
        return openApiDataSource.bindDeviceWithMac(mac, productKey, devAlias, remark).map { }
    }

    override suspend fun updateDeviceInfo(did: String, devAlias: String?, remark: String?): Result<Unit> {
        return openApiDataSource.updateDeviceInfo(did, devAlias, remark).map { }
    }

    override suspend fun bindDeviceWithPasscode(
        deviceId: String,
        passcode: String,
    ): Result<Unit> {
        return openApiDataSource.bindDevice(deviceId, passcode).map { }
    }

    /**
     * A successful response still counts as a failure unless it lists this deviceId. For example,
     * a reply whose successfulDeviceIds is empty yields GIZ_SDK_OTHERWISE, while a network failure
     * is returned as is.
     */
    override suspend fun unbindDevice(deviceId: String): Result<Unit> {
        val r = openApiDataSource.unbindDevice(deviceId)
        return r.fold(onSuccess = {
            if (it.successfulDeviceIds.contains(deviceId)) {
                Result.success(Unit)
            } else {
                Result.failure(GizUserException.GIZ_SDK_OTHERWISE)
            }
        }, onFailure = {
            Result.failure(it)
        })
    }

    /**
     * The token is cleared whatever the request returns, so the local session ends even when the
     * server call fails.
     */
    override suspend fun logout(): Result<Unit> {
        val r = openApiDataSource.logout()
        _userTokenStream.value = null

        return r
    }

    /**
     * Every subscriber shares one upstream and therefore one fetch loop.
     */
    override fun subscribeUserState(): Flow<UserState> {
        return userStateStream
    }

    /**
     * transformLatest cancels the block still running for the previous token, so a logout during
     * the retries stops fetching and emits NotLoggedIn.
     */
    private fun userStateStream(): Flow<UserState> = _userTokenStream.transformLatest { userToken ->
        if (userToken == null) {
            emit(UserState.NotLoggedIn)
            return@transformLatest
        }
        emit(UserState.LoggingIn)
        // 获取用户信息失败时间隔重试
        while (currentCoroutineContext().isActive) {
            val fetchUserResult = openApiDataSource.fetchUserInfo()
            if (fetchUserResult.isSuccess) {
                emit(UserState.Logged(fetchUserResult.getOrThrow()))
                break
            } else {
                // Each failure waits 1500 ms before the next try. When the loop is cancelled, the
                // delay throws a cancellation exception and leaves the block.
                fetchUserResult.exceptionOrNull()?.let {
                    delay(1500)
                }
            }
        }
    }
}
