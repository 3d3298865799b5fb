/*
 * Implements the OpenApiDataSource contract over HTTPS. Each call builds a request model, sends it
 * through a Retrofit client for the OpenApi interface, and maps the response model to a domain
 * type inside the returned Result. Most calls take the user token from the first value of
 * GizUserManagerImpl.userTokenStream. Password change instead fetches an app token through
 * withAppToken. Device registration and bind-by-MAC look up the product secret in the SDK
 * configuration, and fail with GIZ_SITE_PRODUCTKEY_INVALID when the product key is not configured.
 * Because updateServerInfo swaps the whole client, requests issued after it go to the new host.
 */
package com.gizwits.smart.sdk.core.network.retrofit

import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.GizUserManagerImpl
import com.gizwits.smart.sdk.common.ServerInfoStruct
import com.gizwits.smart.sdk.core.data.model.AppToken
import com.gizwits.smart.sdk.core.data.model.BindDeviceInfo
import com.gizwits.smart.sdk.core.data.model.BoundDeviceList
import com.gizwits.smart.sdk.core.data.model.BoundDevicesInfo
import com.gizwits.smart.sdk.core.data.model.CheckUpdateResultInfo
import com.gizwits.smart.sdk.core.data.model.DeviceProfile
import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo
import com.gizwits.smart.sdk.core.data.model.UnboundDevicesInfo
import com.gizwits.smart.sdk.core.data.model.UserInfo
import com.gizwits.smart.sdk.core.data.model.UserToken
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.core.network.model.BleKeyRes
import com.gizwits.smart.sdk.core.network.model.GetBleKeyInfo
import com.gizwits.smart.sdk.core.network.model.LoginWithEmailParams
import com.gizwits.smart.sdk.core.network.model.LoginWithMobileParams
import com.gizwits.smart.sdk.core.network.model.NetworkBindDeviceInfo
import com.gizwits.smart.sdk.core.network.model.NetworkBindDeviceInfoList
import com.gizwits.smart.sdk.core.network.model.NetworkBindDeviceWithMacInfo
import com.gizwits.smart.sdk.core.network.model.NetworkCheckUpdateParams
import com.gizwits.smart.sdk.core.network.model.NetworkLoginAnonymousInfo
import com.gizwits.smart.sdk.core.network.model.NetworkLoginUserInfo
import com.gizwits.smart.sdk.core.network.model.NetworkRegisterDeviceInfo
import com.gizwits.smart.sdk.core.network.model.NetworkRequestChangePasswordParams
import com.gizwits.smart.sdk.core.network.model.NetworkRequestEmailVerificationCode
import com.gizwits.smart.sdk.core.network.model.NetworkRequestForgotWithEmailParams
import com.gizwits.smart.sdk.core.network.model.NetworkRequestForgotWithMobileParams
import com.gizwits.smart.sdk.core.network.model.NetworkRequestPhoneVerificationCode
import com.gizwits.smart.sdk.core.network.model.NetworkUnbindDeviceInfo
import com.gizwits.smart.sdk.core.network.model.NetworkUnbindDeviceInfoList
import com.gizwits.smart.sdk.core.network.model.NetworkUpdateDeviceInfo
import com.gizwits.smart.sdk.core.network.model.RegisterUserUserNameInfo
import com.gizwits.smart.sdk.core.network.model.RegisterUserWithCodeInfo
import com.gizwits.smart.sdk.core.network.model.asAppToken
import com.gizwits.smart.sdk.core.network.model.asBoundDeviceList
import com.gizwits.smart.sdk.core.network.model.asBoundDevicesInfo
import com.gizwits.smart.sdk.core.network.model.asCheckUpdateResultInfo
import com.gizwits.smart.sdk.core.network.model.asDeviceProfile
import com.gizwits.smart.sdk.core.network.model.asDeviceRegistrationInfo
import com.gizwits.smart.sdk.core.network.model.asUnboundDevicesInfo
import com.gizwits.smart.sdk.core.network.model.asUserInfo
import com.gizwits.smart.sdk.core.network.model.asUserToken
import com.gizwits.smart.sdk.core.network.retrofit.adapters.result.ResultCallAdapterFactory
import com.gizwits.smart.sdk.core.network.retrofit.interceptor.OpenApiInterceptor
import com.gizwits.smart.sdk.exception.GizException
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import java.math.BigInteger
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import unnamed.RequestTool
import unnamed.UnPackRegisterDeviceRes

/**
 * The constructor parameter is only handed to updateServerInfo. The field of the same name is
 * assigned inside that method.
 */
class RetrofitOpenApiDataSource(serverInfoStruct: ServerInfoStruct): OpenApiDataSource {

    /**
     * Declared lateinit but assigned in init through updateServerInfo, so it is set before any
     * member of this class can be called.
     */
    private lateinit var openApi: OpenApi
    /**
     * Holds the server info passed to the most recent updateServerInfo call.
     */
    private lateinit var serverInfoStruct: ServerInfoStruct
    /**
     * Used as the OkHttp call timeout. That limit covers the whole call, including connecting,
     * writing and reading, and 5000 ms caps it at five seconds.
     */
    private val REQUEST_TIMEOUT_IN_MILLIS = 5000L

    init {
        // Builds openApi at construction time. Every request method depends on this having run.
        updateServerInfo(serverInfoStruct)
    }

    fun updateServerInfo(serverInfoStruct: ServerInfoStruct) {
        this.serverInfoStruct = serverInfoStruct
        openApi = Retrofit.Builder()
            .baseUrl("https://" + serverInfoStruct.openAPIInfo)
            .client(OkHttpClient.Builder().addInterceptor(OpenApiInterceptor())
                .callTimeout(REQUEST_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS).build())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(ResultCallAdapterFactory.create())
            .build()
            .create(OpenApi::class.java)
    }

    /**
     * Fetches an app token and only then runs the block with it. If the token fetch fails, that
     * failure is returned and the block never runs. Anything thrown by asAppToken or by the block
     * is caught and returned as a failure instead of propagating.
     */
    private suspend fun <T> withAppToken(block: suspend (AppToken) -> Result<T>): Result<T> {
        return openApi.fetchAppToken().fold(onSuccess = {
            try {
                block.invoke(it.asAppToken())
            } catch (error: Throwable) {
                Result.failure(error)
            }
        }, onFailure = {
            Result.failure(it)
        })
    }

    override suspend fun sendMobileLoginVerifyCode(
        phoneCode: String, phone: String, lang: String?
    ): Result<Unit> {
        // The account is the country code joined directly to the number with no separator, so "86"
        // and "1234" become "861234".
        val request = NetworkRequestPhoneVerificationCode(
            phoneCode + phone, 1, lang
        )
        return openApi.sendMobileLoginVerifyCode(request)
    }

    override suspend fun sendEmailLoginVerifyCode(
        email: String, lang: String?
    ): Result<Unit> {
        val request = NetworkRequestEmailVerificationCode(
            email, 1, lang
        )
        return openApi.sendEmailLoginVerifyCode(request)
    }

    override suspend fun getBleKey(mac: String, productKey: String): Result<BleKeyRes> {
        // first() suspends until the token stream emits. If that value or its token is null, an
        // empty string is sent and the server decides the outcome, rather than this method failing
        // locally. The MAC is sent in the rand field.
        val token = GizUserManagerImpl.userTokenStream.first()?.token ?: ""
        val bleKey = GetBleKeyInfo(
            rand = mac
        )
        return openApi.getBleKey(token, productKey, bleKey);
    }

    override suspend fun registerWithMobile(
        phoneCode: String,
        phone: String,
        code: String,
        password: String
    ): Result<UserToken> {
        // The account is built the same way as for the verification code, and the SMS code travels
        // in mobileCode.
        val registerUserWithCodeInfo = RegisterUserWithCodeInfo(
            account = phoneCode + phone, mobileCode = code, password = password
        )
        return openApi.registerWithMobile(
            registerUserWithCodeInfo
        ).map {
            it.asUserToken()
        }
    }

    override suspend fun destroyAccount(): Result<Unit> {
        // Uses the user token with the same empty-string fallback, so a missing session still
        // reaches the server.
        val token = GizUserManagerImpl.userTokenStream.first()?.token ?: ""
        return openApi.destroyAccount(token)
    }

    override suspend fun loginByAnonymous(phoneID: String): Result<UserToken> {
        // The phone identifier passed in is sent as the digitImei field.
        val info = NetworkLoginAnonymousInfo(
            digitImei = phoneID
        )
        return openApi.loginByAnonymous(
            anonymousInfo = info
        ).map {
            it.asUserToken()
        }
    }

    override suspend fun loginWithMobile(
        phoneCode: String,
        phone: String,
        code: String,
    ): Result<UserToken> {
        // The account must match the one the code was sent to, so it uses the same phoneCode +
        // phone join as sendMobileLoginVerifyCode.
        val loginWithMobileParams = LoginWithMobileParams(
            account = phoneCode + phone,
            validCode = code
        )
        return openApi.loginWithMobile(
            loginWithMobileParams = loginWithMobileParams
        ).map {
            it.asUserToken()
        }
    }

    override suspend fun registerWithAccount(
        username: String,
        password: String
    ): Result<UserToken> {
        val registUserUserNameInfo = RegisterUserUserNameInfo(
            username = username, password = password
        )
        return openApi.registerWithAccount(
            registerUserUserNameInfo = registUserUserNameInfo
        ).map {
            it.asUserToken()
        }
    }

    override suspend fun registerWithEmail(
        email: String,
        code: String,
        password: String
    ): Result<UserToken> {
        // Email registration reuses the mobile registration model: the email goes in account and
        // the email code in mobileCode.
        val registerUserInfo = RegisterUserWithCodeInfo(
            account = email,
            mobileCode = code,
            password = password
        )
        return openApi.registerWithEmail(
            registerUserInfo = registerUserInfo
        ).map {
            it.asUserToken()
        }
    }

    override suspend fun loginWithAccount(username: String, password: String): Result<UserToken> {
        val info = NetworkLoginUserInfo(
            password = password, username = username
        )
        return openApi.loginUser(
            loginInfo = info
        ).map {
            it.asUserToken()
        }
    }

    override suspend fun loginWithEmail(email: String, code: String): Result<UserToken> {
        // The email is sent as the account and the code received by email as validCode.
        val loginWithEmailParams = LoginWithEmailParams(
            account = email,
            validCode = code
        )
        return openApi.loginWithEmail(
            loginWithEmailParams = loginWithEmailParams
        ).map {
            it.asUserToken()
        }
    }

    override suspend fun bindDevice(deviceId: String, passcode: String): Result<BoundDevicesInfo> {
        val token = GizUserManagerImpl.userTokenStream.first()?.token ?: ""
        // Wraps the single device into a one-element list. The shown callers only ever bind one
        // device at a time.
        val info = NetworkBindDeviceInfoList(
            devices = listOf(NetworkBindDeviceInfo(
                did = deviceId, passcode = passcode
            ))
        )
        return openApi.bindDevice(
            token, info
        ).map {
            it.asBoundDevicesInfo()
        }
    }

    override suspend fun registerDevice(
        mac: String, productKey: String, isReset: Boolean?, passcode: String?, gwDid: String?
    ): Result<UnPackRegisterDeviceRes> {
        // 拿到token
        val token = GizUserManagerImpl.userTokenStream.first()?.token ?: ""
        // 寻找对应产品
        val productInfo = GizSDKManager.configuration.getProductWithProductKey(productKey)
            ?: return Result.failure(GizException.GIZ_SITE_PRODUCTKEY_INVALID)
        // A null isReset is treated as false, and a null passcode is replaced by the fixed default
        // "123456". The product secret from the configuration lookup above is passed in as well.
        val code = RequestTool.packRegiseterCode(
            isReset ?: false,
            mac,
            passcode ?: "123456", gwDid,
            productInfo.productSecret
        )
        // A null result from packing is sent as an empty code rather than failing locally.
        val info = NetworkRegisterDeviceInfo(
            code = code ?: ""
        )
        return openApi.registerDevice(
            token, productKey, info
        ).map {
            // The text reply is turned back into bytes (Kotlin's toByteArray defaults to UTF-8)
            // and unpacked with the same product secret used for packing. Result.map does not
            // catch, so an exception thrown while unpacking propagates to the caller instead of
            // becoming a failure.
            RequestTool.unPackRegiseterCode(
                it.toByteArray(),
                productInfo.productSecret
            )
        }
    }

    override suspend fun forgotWithMobile(
        phoneCode: String,
        phone: String,
        code: String,
        password: String
    ): Result<Unit> {
        // Password reset by SMS places the verification code in mobileCode and the new password in
        // password.
        val info = NetworkRequestForgotWithMobileParams(
            account = phoneCode + phone, password = password,
            mobileCode = code
        )
        return openApi.forgotWithMobile(info)
    }

    override suspend fun forgotWithEmail(
        email: String,
        code: String,
        password: String
    ): Result<Unit> {
        // The email reset reuses the mobileCode field for the code sent by email.
        val info = NetworkRequestForgotWithEmailParams(
            account = email, password = password,
            mobileCode = code
        )
        return openApi.forgotWithEmail(info)
    }

    override suspend fun changePasswordWithOldPassword(
        oldPassword: String,
        newPassword: String
    ): Result<Unit> {
        // Unlike the other account calls, this one authenticates with an app token from
        // withAppToken rather than the user token. The params are positional, with the new
        // password first and the old one second.
        return withAppToken {
            openApi.changePasswordWithOldPassword(it.token, NetworkRequestChangePasswordParams(
                newPassword, oldPassword
            ))
        }
    }

    override suspend fun bindDeviceWithMac(
        mac: String,
        productKey: String,
        devAlias: String?,
        remark: String?
    ): Result<BindDeviceInfo> {
        // 拿到token
        val token = GizUserManagerImpl.userTokenStream.first()?.token ?: ""
        val productInfo = GizSDKManager.configuration.getProductWithProductKey(productKey)
            ?: return Result.failure(GizException.GIZ_SITE_PRODUCTKEY_INVALID)
        // The timestamp is the current Unix time in whole seconds as a decimal string, and the
        // same string is sent with the request.
        val timestamp = Instant.now().epochSecond.toString()
        val str = productInfo.productSecret + timestamp
        val md = MessageDigest.getInstance("MD5")
        val theDigest = md.digest(str.toByteArray())
        // BigInteger drops leading zero bytes, so a digest starting with 0x0f would print only 31
        // hex digits. padStart restores the fixed 32-character lowercase hex form.
        val signature = BigInteger(1, theDigest).toString(16).padStart(32, '0')
        // A null alias or remark is sent as an empty string.
        return openApi.bindDeviceWithMac(
            token, timestamp, signature, NetworkBindDeviceWithMacInfo(
                mac = mac,
                productKey = productKey,
                devAlias = devAlias ?: "",
                remark = remark ?: "",
                isAnonymousBind = 0
            )
        )
    }

    override suspend fun updateDeviceInfo(
        did: String,
        devAlias: String?,
        remark: String?
    ): Result<Unit> {
        val token = GizUserManagerImpl.userTokenStream.first()?.token ?: ""
        // Unlike bindDeviceWithMac, null alias and remark are passed through unchanged here.
        val info = NetworkUpdateDeviceInfo(
            devAlias, remark
        )
        return openApi.updateDeviceInfo(
            token, did, info
        )
    }

    override suspend fun unbindDevice(deviceId: String): Result<UnboundDevicesInfo> {
        val token = GizUserManagerImpl.userTokenStream.first()?.token ?: ""
        // Like bindDevice, this sends a one-element list holding only the given device id.
        val info = NetworkUnbindDeviceInfoList(
            devices = listOf(
                NetworkUnbindDeviceInfo(did = deviceId)
            )
        )
        return openApi.unbindDevice(
            token, info
        ).map {
            it.asUnboundDevicesInfo()
        }
    }

    override suspend fun logout(): Result<Unit> {
        val token = GizUserManagerImpl.userTokenStream.first()?.token ?: ""
        // Sends the current user token. An empty string goes out if no token is available.
        return openApi.logoutUser(token)
    }

    override suspend fun fetchUserInfo(): Result<UserInfo> {
        val token = GizUserManagerImpl.userTokenStream.first()?.token ?: ""
        // The user token is the only input, and the response is mapped to UserInfo on success.
        return openApi.fetchUserInfo(token).map {
            it.asUserInfo()
        }
    }

    override suspend fun fetchBoundDeviceList(): Result<BoundDeviceList> {
        val token = GizUserManagerImpl.userTokenStream.first()?.token ?: ""
        // Lists the devices bound to the account that owns the current user token.
        return openApi.fetchBoundDeviceList(token).map {
            it.asBoundDeviceList()
        }
    }

    override suspend fun fetchDataPointConfig(productKey: String): Result<String> {
        // Sends no token. The result is the raw response text, which the scalars converter
        // delivers as a String.
        return openApi.fetchDataPointConfig(productKey)
    }


    override suspend fun fetchDeviceProfile(deviceId: String): Result<DeviceProfile> {
        val token = GizUserManagerImpl.userTokenStream.first()?.token ?: ""
        // Fetches the profile of a single device, authenticated with the current user token.
        return openApi.fetchDeviceProfile(token, deviceId).map {
            it.asDeviceProfile()
        }
    }

    override suspend fun fetchDeviceRegistrationInfo(
        ssid: String, password: String, productKey: String, sn: UInt?
    ): Result<List<DeviceRegistrationInfo>> {
        val token = GizUserManagerImpl.userTokenStream.first()?.token ?: ""
        // sn is optional and is forwarded as-is, possibly null, to the random code calculation.
        val randomCode = RequestTool.calculateRandomCode(
            ssid, password, productKey, sn
        )
        // The outer map unwraps the Result and the inner map converts each list element, so the
        // Result wraps a converted list.
        return openApi.fetchDeviceRegistrationInfo(token, randomCode).map {
            it.map {
                it.asDeviceRegistrationInfo()
            }
        }
    }

    override suspend fun fetchAllDeviceRegistrationInfo(
        ssid: String,
        password: String
    ): Result<List<DeviceRegistrationInfo>> {
        val token = GizUserManagerImpl.userTokenStream.first()?.token ?: ""
        // Reads every product configured in the SDK so a single request can cover all of them.
        val allProductKeys = GizSDKManagerImpl.configuration.productInfos.map {
            it.productKey
        }
        var pksString = ""
        // Computes one code per product key, always with a null sn, and appends a comma after
        // each. For two products with codes c1 and c2 this builds "c1,c2,".
        for (pk in allProductKeys) {
            val code = RequestTool.calculateRandomCode(
                ssid, password, pk, null
            )
            pksString += "${code},"
        }
        // Drops the trailing comma, so "c1,c2," becomes "c1,c2". With no configured products the
        // string stays empty and is sent that way.
        if (pksString.isNotEmpty()) {
            pksString = pksString.dropLast(1)
        }
        return openApi.fetchDeviceRegistrationInfo(token, pksString).map {
            it.map {
                it.asDeviceRegistrationInfo()
            }
        }
    }

    override suspend fun checkDeviceVersion(
        did: String, type: GizOTAFirmwareType, hardVersion: String, softVersion: String
    ): Result<CheckUpdateResultInfo> {
        // MCU firmware maps to "2", and every other firmware type maps to "1".
        var realType = "1"
        if (type == GizOTAFirmwareType.MCU) {
            realType = "2"
        }
        val token = GizUserManagerImpl.userTokenStream.first()?.token ?: ""
        val params = NetworkCheckUpdateParams(
            type = realType,
            hardVersion = hardVersion,
            softVersion = softVersion
        )
        // The firmware type string and both versions go in the body. The device id and the token
        // are sent separately.
        return openApi.checkDeviceVersion(
            token, did, params
        ).map {
            it.asCheckUpdateResultInfo()
        }
    }
}
