/*
 * Implements the OpenApiDataSource contract over a Retrofit-generated OpenApi client, turning each
 * account, device, OTA and timer operation into one or two HTTP calls that return Kotlin Result
 * values. The client is built in updateServerInfo from the server info, and every later call goes
 * through the client built most recently. Most user calls read the current user token as the first
 * value of GizUserManagerImpl.userTokenStream and fall back to an empty string. Phone
 * verification-code sends instead fetch an app token first through withAppToken. Network models
 * are mapped to SDK models with the as* converters, and device registration requests are signed or
 * derived from the product secret with MD5 and AES.
 */
package com.gizwits.smart.sdk.core.network.retrofit

import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizUserManagerImpl
import com.gizwits.smart.sdk.common.GizConfiguration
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
import com.gizwits.smart.sdk.core.network.model.GizDeviceLocalTimerApiItem
import com.gizwits.smart.sdk.core.network.model.GizDeviceLocalTimerItem
import com.gizwits.smart.sdk.core.network.model.GizDeviceLocalTimerParams
import com.gizwits.smart.sdk.core.network.model.LoginWithEmailParams
import com.gizwits.smart.sdk.core.network.model.LoginWithMobileParams
import com.gizwits.smart.sdk.core.network.model.NetworkBindDeviceInfo
import com.gizwits.smart.sdk.core.network.model.NetworkBindDeviceInfoList
import com.gizwits.smart.sdk.core.network.model.NetworkBindDeviceWithMacInfo
import com.gizwits.smart.sdk.core.network.model.NetworkCheckUpdateParams
import com.gizwits.smart.sdk.core.network.model.NetworkDeviceVersionInfoRes
import com.gizwits.smart.sdk.core.network.model.NetworkFetchQingKeConfigInfo
import com.gizwits.smart.sdk.core.network.model.NetworkFetchQingKeConfigInfoParams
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
import com.gizwits.smart.sdk.core.network.model.RegisterUserPhoneInfo
import com.gizwits.smart.sdk.core.network.model.RegisterUserUserNameInfo
import com.gizwits.smart.sdk.core.network.model.RegisterUserWithCodeInfo
import com.gizwits.smart.sdk.core.network.model.asAppToken
import com.gizwits.smart.sdk.core.network.model.asBoundDeviceList
import com.gizwits.smart.sdk.core.network.model.asBoundDevicesInfo
import com.gizwits.smart.sdk.core.network.model.asCheckUpdateResultInfo
import com.gizwits.smart.sdk.core.network.model.asDeviceProfile
import com.gizwits.smart.sdk.core.network.model.asDeviceRegistrationInfo
import com.gizwits.smart.sdk.core.network.model.asQingKeConfigInfo
import com.gizwits.smart.sdk.core.network.model.asUnboundDevicesInfo
import com.gizwits.smart.sdk.core.network.model.asUserInfo
import com.gizwits.smart.sdk.core.network.model.asUserToken
import com.gizwits.smart.sdk.core.network.retrofit.adapters.result.ResultCallAdapterFactory
import com.gizwits.smart.sdk.core.network.retrofit.adapters.result.unboxDirectResults
import com.gizwits.smart.sdk.core.network.retrofit.interceptor.OpenApiInterceptor
import com.gizwits.smart.sdk.exception.GizException
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.google.gson.JsonObject
import java.math.BigInteger
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import unnamed.RequestTool
import unnamed.UnPackRegisterDeviceRes

/**
 * The server info passed here is applied once during construction, and updateServerInfo can
 * replace it later without recreating the data source.
 */
internal class RetrofitOpenApiDataSource(
    serverInfoStruct: ServerInfoStruct,
) : OpenApiDataSource {

    /**
     * Used as an OkHttp callTimeout, so it bounds each whole call, from DNS to reading the body,
     * at 5000 ms. This is a plain val rather than a const, so it must stay declared above the init
     * block: if it were declared below, updateServerInfo would read 0 during construction, and
     * OkHttp treats 0 as no timeout.
     */
    private val REQUEST_TIMEOUT_IN_MILLIS = 5000L

    /**
     * Stays unset until the init block runs updateServerInfo, so no method can reach it before
     * then.
     */
    private lateinit var openApi: OpenApi
    init {
        updateServerInfo(serverInfoStruct)
    }

    fun updateServerInfo(serverInfoStruct: ServerInfoStruct) {
        this.serverInfoStruct = serverInfoStruct
        this.openApi = Retrofit.Builder()
            .baseUrl("https://" + serverInfoStruct.openAPIInfo)
            .client(
                OkHttpClient.Builder()
                .addInterceptor(OpenApiInterceptor())
                .callTimeout(REQUEST_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS)
                .build())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(ResultCallAdapterFactory.create())
            .build()
            .create(OpenApi::class.java)
            .let { unboxDirectResults(it, OpenApi::class.java) }
    }

    private lateinit var serverInfoStruct: ServerInfoStruct

    /**
     * Runs block only when fetching the app token succeeds. A failed fetch is passed through
     * unchanged, and an exception thrown by asAppToken or by block itself is caught and returned
     * as Result.failure instead of propagating.
     */
    private suspend fun <T> withAppToken(block: suspend (appToken: AppToken) -> Result<T>): Result<T> {
        return openApi.fetchAppToken()
            .fold(onSuccess = { result ->
                try {
                    val appToken = result.asAppToken();
                    block(appToken)
                } catch (e: Throwable) {
                    Result.failure(e)
                }
            }, onFailure = {
                Result.failure(it)
            })
    }

    /**
     * The number is sent in international form, with "+" followed by the country code and the
     * local number. For example, phoneCode "86" and phone "13800000000" become "+8613800000000".
     * The registration, login and password-reset methods below build the same string. lang is
     * accepted but not put into this request.
     */
    override suspend fun sendMobileLoginVerifyCode(
        phoneCode: String,
        phone: String,
        lang:String?
    ): Result<Unit> {
        return withAppToken {  appToken ->
            val token = appToken.token
            return@withAppToken openApi.sendPhoneVerificationCode(
                token,
                NetworkRequestPhoneVerificationCode("+$phoneCode$phone")
            )
        }
    }

    /**
     * Registration sends no token; the code from sendMobileRegisterVerifyCode is passed along with
     * the number and password.
     */
    override suspend fun registerWithPhone(
        phoneCode: String,
        phone: String,
        password: String,
        code: String
    ): Result<Unit> {
        val info = RegisterUserPhoneInfo(
            "+$phoneCode$phone",
            password,
            code
        )
        return openApi.registerWithPhone(info)
    }

    /**
     * Registration codes use exactly the same request as login codes, so there is no separate
     * email-register endpoint in use here.
     */
    override suspend fun sendEmailRegisterVerifyCode(email: String, lang: String?): Result<Unit> {
        return sendEmailLoginVerifyCode(email, lang)
    }

    // The code is proven by logging in with it; the account of that login is then deleted.
    override suspend fun destroyWithPhone(
        phoneCode: String,
        phone: String,
        code: String
    ): Result<Unit> {
        // The token used for deletion is the one returned by this fresh login, not the stored
        // session token, so the stored session's account is not necessarily the one deleted. A
        // failed login ends the call before any deletion request.
        return loginWithMobile(phoneCode, phone, code).fold(
            onSuccess = { openApi.destroyAccount(it.token) }, onFailure = { Result.failure(it) })
    }

    /**
     * Same request as the login code; only the caller's later use of the code differs.
     */
    override suspend fun sendEmailDestroyVerifyCode(email: String, lang: String?): Result<Unit> {
        return sendEmailLoginVerifyCode(email, lang)
    }

    /**
     * phoneID is the only credential sent, and the reply is converted with the same asUserToken
     * mapping as the other logins.
     */
    override suspend fun loginByAnonymous(phoneID: String): Result<UserToken> {
        val info = NetworkLoginAnonymousInfo(phoneID)
        return openApi.loginByAnonymous(info).map {
            it.asUserToken()
        }
    }

    override suspend fun loginWithMobile(
        phoneCode: String,
        phone: String,
        code: String
    ): Result<UserToken> {
        val loginWithMobileParams = LoginWithMobileParams(mobile = "+$phoneCode$phone", code = code)
        return openApi.loginWithMobile(loginWithMobileParams).map {
            it.asUserToken()
        }
    }

    /**
     * No verification code is involved; the username and password alone create the account.
     */
    override suspend fun registerWithAccount(username: String, password: String): Result<Unit> {
        val info = RegisterUserUserNameInfo(username, password)
        return openApi.registerWithAccount(info)
    }

    /**
     * Delegates to the login-code sender, so registration codes also pass through withAppToken.
     */
    override suspend fun sendMobileRegisterVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String?
    ): Result<Unit> {
        return sendMobileLoginVerifyCode(phoneCode, phone, lang)
    }

    override suspend fun sendEmailLoginVerifyCode(email: String, lang: String?): Result<Unit> {
        // The request carries the fixed value 1 and lang unchanged, including when lang is null.
        val request = NetworkRequestEmailVerificationCode(
            email, 1, lang
        )
        return openApi.sendEmailLoginVerifyCode(request)
    }

    override suspend fun registerWithEmail(
        email: String,
        password: String,
        code: String
    ): Result<Unit> {
        val registerUserInfo = RegisterUserWithCodeInfo(
            account = email,
            password = password,
            code = code
        )
        // The empty lambda discards whatever the server returns and turns success into
        // Result<Unit>.
        return openApi.registerWithEmail(registerUserInfo).map { }
    }

    /**
     * Delegates to the login-code sender, which reuses the app-token path.
     */
    override suspend fun sendMobileDestroyVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String?
    ): Result<Unit> {
        return sendMobileLoginVerifyCode(phoneCode, phone, lang)
    }

    // The code is proven by logging in with it; the account of that login is then deleted.
    override suspend fun destroyWithEmail(email: String, code: String): Result<Unit> {
        return loginWithEmail(email, code).fold(
            onSuccess = { openApi.destroyAccount(it.token) }, onFailure = { Result.failure(it) })
    }

    /**
     * This is the only login here that takes a password instead of a verification code.
     */
    override suspend fun loginWithAccount(username: String, password: String): Result<UserToken> {
        val info = NetworkLoginUserInfo(username, password)
        return openApi.loginUser(info).map {
            it.asUserToken()
        }
    }

    override suspend fun loginWithEmail(email: String, code: String): Result<UserToken> {
        val loginWithEmailParams = LoginWithEmailParams(mail = email, code = code)
        return openApi.loginWithEmail(loginWithEmailParams).map {
            it.asUserToken()
        }
    }

    /**
     * The reset is authorised by the verification code; no user token is sent.
     */
    override suspend fun forgotWithMobile(
        phoneCode: String,
        phone: String,
        code: String,
        password: String
    ): Result<Unit> {
        val info = NetworkRequestForgotWithMobileParams(
            phone = "+$phoneCode$phone", password = password,
            code = code
        )
        return openApi.forgotWithMobile(info)
    }

    override suspend fun forgotWithEmail(
        email: String,
        code: String,
        password: String
    ): Result<Unit> {
        val info = NetworkRequestForgotWithEmailParams(
            email = email, password = password,
            code = code
        )
        return openApi.forgotWithEmail(info)
    }

    /**
     * Takes the first value of the token stream, which suspends until the stream emits. If that
     * value is null, an empty token is sent and the server decides the outcome. Note the argument
     * order: newPassword comes before oldPassword in the request params.
     */
    override suspend fun changePasswordWithOldPassword(
        oldPassword: String,
        newPassword: String
    ): Result<Unit> {
        val token = GizUserManagerImpl.userTokenStream.first()?.token ?: ""
        return openApi.changePasswordWithOldPassword(token, NetworkRequestChangePasswordParams(
            newPassword, oldPassword
        ))
    }

    /**
     * Deletes the account of the currently stored token. destroyWithPhone and destroyWithEmail
     * obtain their token by logging in.
     */
    override suspend fun destroyAccount(): Result<Unit> {
        val token = GizUserManagerImpl.userTokenStream.first()?.token ?: ""
        return openApi.destroyAccount(token)
    }

    /**
     * Only the server is told to log out; nothing in this method clears the stored token.
     */
    override suspend fun logout(): Result<Unit> {
        val userToken: UserToken? = GizUserManagerImpl.userTokenStream.first()
        val token: String = userToken?.token ?: ""
        return openApi.logoutUser(token)
    }

    override suspend fun fetchUserInfo(): Result<UserInfo> {
        val userToken: UserToken? = GizUserManagerImpl.userTokenStream.first()
        val token: String = userToken?.token ?: ""
        return openApi.fetchUserInfo(token).map {
            it.asUserInfo()
        }
    }

    /**
     * The API takes a list, so the single device is wrapped in a one-element list.
     */
    override suspend fun bindDevice(deviceId: String, passcode: String): Result<BoundDevicesInfo> {
        val userToken: UserToken? = GizUserManagerImpl.userTokenStream.first()
        val token: String = userToken?.token ?: ""
        val param = NetworkBindDeviceInfoList(
            listOf(NetworkBindDeviceInfo(deviceId, passcode))
        )
        return openApi.bindDevice(token,param).map {
            it.asBoundDevicesInfo()
        }
    }

    /**
     * A null alias or remark is passed through as null, not converted to an empty string.
     */
    override suspend fun updateDeviceInfo(
        did: String,
        devAlias: String?,
        remark: String?
    ): Result<Unit> {
        val userToken: UserToken? = GizUserManagerImpl.userTokenStream.first()
        val token: String = userToken?.token ?: ""
        val param = NetworkUpdateDeviceInfo(
            devAlias,
            remark
        )
        return openApi.updateDeviceInfo(token, did, param)
    }

    /**
     * Like bindDevice, this sends a one-element list.
     */
    override suspend fun unbindDevice(deviceId: String): Result<UnboundDevicesInfo> {
        val userToken: UserToken? = GizUserManagerImpl.userTokenStream.first()
        val token: String = userToken?.token ?: ""
        val param = NetworkUnbindDeviceInfoList(
            listOf(NetworkUnbindDeviceInfo(deviceId))
        )

        return openApi.unbindDevice(token, param).map {
            it.asUnboundDevicesInfo()
        }
    }

    override suspend fun fetchBoundDeviceList(): Result<BoundDeviceList> {
        val userToken: UserToken? = GizUserManagerImpl.userTokenStream.first()
        val token: String = userToken?.token ?: ""
        return openApi.fetchBoundDeviceList(token).map {
            it.asBoundDeviceList()
        }
    }

    override suspend fun fetchDeviceProfile(deviceId: String): Result<DeviceProfile> {
        val userToken: UserToken? = GizUserManagerImpl.userTokenStream.first()
        val token: String = userToken?.token ?: ""
        return openApi.fetchDeviceProfile(token, deviceId).map {
            it.asDeviceProfile()
        }
    }

    /**
     * The product key is passed separately from the body, which holds only the MAC.
     */
    override suspend fun getBleKey(mac: String, productKey: String): Result<BleKeyRes> {
        val userToken: UserToken? = GizUserManagerImpl.userTokenStream.first()
        val token: String = userToken?.token ?: ""
        val param = GetBleKeyInfo(mac)
        return openApi.getBleKey(token, productKey, param)
    }

    /**
     * Defaults: isReset becomes false and a missing passcode becomes "123456" before packing. An
     * unknown product key fails with GIZ_SITE_PRODUCTKEY_INVALID without any network call.
     */
    override suspend fun registerDevice(
        mac: String,
        productKey: String,
        isReset: Boolean?,
        passcode: String?,
        gwDid: String?
    ): Result<UnPackRegisterDeviceRes> {
        val userToken: UserToken? = GizUserManagerImpl.userTokenStream.first()

        val productInfo = GizSDKManager.configuration.getProductWithProductKey(productKey)
        if (productInfo == null) {
            return Result.failure(GizException.GIZ_SITE_PRODUCTKEY_INVALID)
        }

        val code = RequestTool.packRegiseterCode(
            isReset ?: false,
            mac,
            passcode ?: "123456",
            gwDid,
            productInfo.productSecret
        )
        val token: String = userToken?.token ?: ""
        // A null packed code is sent as an empty string. The reply body arrives as a String and is
        // turned back into UTF-8 bytes before unpacking.
        return openApi.registerDevice(token, productKey, NetworkRegisterDeviceInfo(code ?: "")).map {
            // The reply is unpacked with the same product secret used for packing.
            RequestTool.unPackRegiseterCode(it.toByteArray(), productInfo.productSecret)
        }
    }

    /**
     * Unlike the other bind methods, this one must also prove knowledge of the product secret
     * through a timestamped signature.
     */
    override suspend fun bindDeviceWithMac(
        mac: String,
        productKey: String,
        devAlias: String?,
        remark: String?
    ): Result<BindDeviceInfo> {
        val userToken: UserToken? = GizUserManagerImpl.userTokenStream.first()

        val productInfo = GizSDKManager.configuration.getProductWithProductKey(productKey)
        if (productInfo == null) {
            return Result.failure(GizException.GIZ_SITE_PRODUCTKEY_INVALID)
        }

        // Request signature: MD5(productSecret + timestamp) as 32 hex digits
        val timestampInSec =  Instant.now().epochSecond.toString()
        // The same timestamp string is both hashed here and sent with the request, so the two
        // always match; the secret itself is not sent.
        val md5sign = MessageDigest.getInstance("MD5").digest(
            (productInfo.productSecret + timestampInSec).toByteArray(Charsets.UTF_8))

        // BigInteger drops leading zero digits, so a digest whose first byte is 0x0a would print
        // only 31 hex digits. padStart puts the zero back, so the signature is always 32
        // characters.
        val signature = BigInteger(1, md5sign).toString(16).padStart(32, '0')
        val token: String = userToken?.token ?: ""

        // A null remark or alias becomes an empty string.
        val param = NetworkBindDeviceWithMacInfo(mac, productKey, remark ?: "", devAlias ?: "", 0)
        return openApi.bindDeviceWithMac(token, timestampInSec, signature, param)
    }

    override suspend fun fetchDeviceRegistrationInfo(
        ssid: String,
        password: String,
        productKey: String,
        sn: Int?,
        bindCode: String?
    ): Result<List<DeviceRegistrationInfo>> {
        val userToken: UserToken? = GizUserManagerImpl.userTokenStream.first()
        // A caller-supplied bindCode is used as given; otherwise the code is derived from the
        // Wi-Fi credentials, product key and sn.
        val randomCode = bindCode ?: calculateRandomCode(ssid, password, productKey, sn)
        var resData: List<DeviceRegistrationInfo> = listOf();
        val token: String = userToken?.token ?: ""
        // onFailure is inline, so the return inside it leaves the whole function with the failure.
        // If the call succeeds, resData holds one mapped entry per value in the data map, and an
        // empty map yields an empty list.
        openApi.fetchDeviceRegistrationInfo(token, randomCode).onSuccess {
            resData = it.data.values.map { deviceRegistrationInfo ->
                deviceRegistrationInfo.asDeviceRegistrationInfo()
            }
        }.onFailure {
            return Result.failure(it)
        }
        return Result.success(resData)
    }

    override suspend fun fetchAllDeviceRegistrationInfo(
        ssid: String,
        password: String
    ): Result<List<DeviceRegistrationInfo>> {
        // One request covers every configured product instead of one request per product.
        val token = GizUserManagerImpl.userTokenStream.first()?.token ?: ""
        // One comma-separated string of codes, one per configured product, e.g. "c1,c2".
        val codes = GizSDKManager.configuration.productInfos.joinToString(",") {
            // sn is passed as null, so none of these codes includes a serial-number part. An empty
            // product list yields an empty code string.
            calculateRandomCode(ssid, password, it.productKey, null)
        }
        return openApi.fetchDeviceRegistrationInfo(token, codes).map {
            it.data.values.map { deviceRegistrationInfo ->
                deviceRegistrationInfo.asDeviceRegistrationInfo()
            }
        }
    }

    override suspend fun fetchQingKeConfigInfo(
        visitorId: String,
        productId: String,
        mac: String
    ): Result<NetworkFetchQingKeConfigInfo> {
        val userToken: UserToken? = GizUserManagerImpl.userTokenStream.first()
        val params = NetworkFetchQingKeConfigInfoParams(
            visitorId,
            productId,
            mac
        )
        val token: String = userToken?.token ?: ""
        // The raw response is logged before it is mapped.
        return openApi.fetchQingKeConfigInfo(token, params).onSuccess {
            GizLog.logger.i("fetchQingKeConfigInfo: $it")
        }.map {
            it.asQingKeConfigInfo()
        }
    }
    /**
     * No token is sent, and the body is returned as a plain String with no mapping.
     */
    override suspend fun fetchDataPointConfig(productKey: String): Result<String> {
        return openApi.fetchDataPointConfig(productKey)
    }

    override suspend fun fetchDeviceVersionInfo(
        mac: String,
        productKey: String
    ): Result<NetworkDeviceVersionInfoRes> {
        val userToken: UserToken? = GizUserManagerImpl.userTokenStream.first()
        val token: String = userToken?.token ?: ""
        // Only the data field of the response envelope is returned.
        return openApi.fetchDeviceVersionInfo(token, mac, productKey).map {
            it.data
        }
    }

    override suspend fun checkDeviceVersion(
        did: String,
        type: GizOTAFirmwareType,
        hardVersion: String,
        softVersion: String
    ): Result<CheckUpdateResultInfo> {
        // MCU firmware maps to type 2 and fills only the mcu versions. Any other firmware type
        // maps to 1 and fills only the mod versions, and the unused pair stays null.
        val realType: Int
        var mcuHardVersion: String? = null
        var mcuSoftVersion: String? = null
        var modHardVersion: String? = null
        var modSoftVersion: String? = null
        if (type == GizOTAFirmwareType.MCU) {
            realType = 2
            mcuHardVersion = hardVersion
            mcuSoftVersion = softVersion
        } else {
            realType = 1
            modHardVersion = hardVersion
            modSoftVersion = softVersion
        }

        val userToken: UserToken? = GizUserManagerImpl.userTokenStream.first()
        val params = NetworkCheckUpdateParams(
            type = realType,
            mcuHardVersion = mcuHardVersion,
            mcuSoftVersion = mcuSoftVersion,
            modHardVersion = modHardVersion,
            modSoftVersion = modSoftVersion
        )

        val token: String = userToken?.token ?: ""
        return openApi.checkDeviceVersion(token, did,params).map {
            val data: CheckUpdateResultInfo = it.asCheckUpdateResultInfo()
            // The mapped result has its hardVersion set to the value the caller passed in.
            data.hardVersion = hardVersion
            data
        }
    }

    override suspend fun queryTimer(
        sno: String,
        productKey: String
    ): Result<List<GizDeviceLocalTimerItem>> {
        val userToken: UserToken? = GizUserManagerImpl.userTokenStream.first()

        // Asks for page 1 with a page size of 999, so only that one page is fetched; records past
        // the first 999 are not requested.
        val dataObj = JsonObject()
        dataObj.addProperty("current", 1)
        dataObj.addProperty("size", 999)
        val token: String = userToken?.token ?: ""
        // Both lambdas return from the function: a failure is passed on, and a null data or null
        // records yields an empty successful list. Otherwise each record is converted with the
        // caller's productKey.
        openApi.queryDeviceTimer(token, sno, dataObj).onFailure { exception: Throwable ->
            return Result.failure(exception)
        }.onSuccess { netWorkGizResp ->
            val records = netWorkGizResp.data?.records ?: return Result.success(emptyList())
            val items = mutableListOf<GizDeviceLocalTimerItem>()
            for (record: GizDeviceLocalTimerApiItem in records) {
                items.add(record.toGizDeviceLocalTimerItem(productKey))
            }
            return Result.success(items)
        }
        return Result.success(emptyList())
    }

    override suspend fun createTimer(
        sno: String,
        productKey: String,
        data: GizDeviceLocalTimerParams
    ): Result<Unit> {
        val userToken: UserToken? = GizUserManagerImpl.userTokenStream.first()
        // create and edit build their body the same way from data and productKey, and neither
        // passes a separate timer id.
        val dataObj = data.toDictionary(productKey)
        val token: String = userToken?.token ?: ""
        return openApi.createDeviceTimer(token, sno, dataObj)
    }

    /**
     * The timer is addressed by sno together with its id.
     */
    override suspend fun deleteTimer(
        sno: String,
        id: Int
    ): Result<Unit> {
        val userToken: UserToken? = GizUserManagerImpl.userTokenStream.first()

        val token: String = userToken?.token ?: ""
        return openApi.deleteDeviceTimer(token, sno, id)
    }

    override suspend fun editTimer(
        sno: String,
        productKey: String,
        data: GizDeviceLocalTimerParams
    ): Result<Unit> {
        val userToken: UserToken? = GizUserManagerImpl.userTokenStream.first()

        val dataObj = data.toDictionary(productKey)

        val token: String = userToken?.token ?: ""
        return openApi.editDeviceTimer(token, sno, dataObj)
    }

    // Derives the registration code: the product key (padded to 32 chars) is AES-encrypted
    // with MD5(ssid + password + sn) as key, and the MD5 of the result is returned as hex.
    private fun calculateRandomCode(ssid: String, password: String, pk: String, sn: Int?): String {

        // One MD5 instance serves both hashes below; digest() resets it after each call, so the
        // second hash does not include the first input.
        val messageDigest = MessageDigest.getInstance("MD5")
        // The sn part is empty when sn is null or the product is a Gizwits cloud product.
        // Otherwise it is eight lowercase hex digits; for example, sn 255 becomes "000000ff".
        val snForAPI = if (sn == null || GizConfiguration.isGizwitsCloudProduct(pk)){
            ""
        }else{
            "%08x".format(sn)
        }
        // A short key is filled with '0' up to 32 characters; for example, "abc" becomes "abc"
        // followed by 29 zeros. A key of 32 or more characters is used unchanged.
        val paddedPk = if (pk.length < 32){
            pk.padEnd(32, '0')
        } else {
            pk
        }

        // MD5 gives a 16-byte key, so the cipher runs AES-128.
        val aesKey = messageDigest.digest(
            "${ssid}${password}${snForAPI}".toByteArray(Charsets.UTF_8)
        )
        // With NoPadding, the input must be a whole number of 16-byte blocks. A 32-character ASCII
        // key is exactly 32 bytes, which gives two blocks and 32 bytes of ciphertext.
        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"))

        var encrypted = cipher.doFinal(paddedPk.toByteArray(Charsets.UTF_8))


        // Only input longer than 32 bytes can produce more than 32 bytes here; the hash then
        // covers just the first 32.
        if (encrypted.size > 32){
            encrypted = encrypted.copyOfRange(0, 32)
        }

        return messageDigest.digest(encrypted).toHexString()
    }
}
