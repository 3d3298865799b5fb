package com.gizwits.smart.sdk.core.network.retrofit

import com.gizwits.smart.sdk.core.data.model.BindDeviceInfo
import com.gizwits.smart.sdk.core.network.model.BleKeyRes
import com.gizwits.smart.sdk.core.network.model.GetBleKeyInfo
import com.gizwits.smart.sdk.core.network.model.GizQueryDeviceTimerResult
import com.gizwits.smart.sdk.core.network.model.LoginWithEmailParams
import com.gizwits.smart.sdk.core.network.model.LoginWithMobileParams
import com.gizwits.smart.sdk.core.network.model.NetworkAepUserToken
import com.gizwits.smart.sdk.core.network.model.NetworkAppToken
import com.gizwits.smart.sdk.core.network.model.NetworkBindDeviceInfoList
import com.gizwits.smart.sdk.core.network.model.NetworkBindDeviceWithMacInfo
import com.gizwits.smart.sdk.core.network.model.NetworkBoundDeviceList
import com.gizwits.smart.sdk.core.network.model.NetworkBoundDevicesInfo
import com.gizwits.smart.sdk.core.network.model.NetworkCheckUpdateParams
import com.gizwits.smart.sdk.core.network.model.NetworkCheckUpdateResultInfoWapper
import com.gizwits.smart.sdk.core.network.model.NetworkDeviceProfile
import com.gizwits.smart.sdk.core.network.model.NetworkDeviceRegistrationInfo
import com.gizwits.smart.sdk.core.network.model.NetworkDeviceVersionInfo
import com.gizwits.smart.sdk.core.network.model.NetworkFetchQingKeConfigInfoParams
import com.gizwits.smart.sdk.core.network.model.NetworkFetchQingKeConfigInfoWapper
import com.gizwits.smart.sdk.core.network.model.NetworkLoginAnonymousInfo
import com.gizwits.smart.sdk.core.network.model.NetworkLoginUserInfo
import com.gizwits.smart.sdk.core.network.model.NetworkRegisterDeviceInfo
import com.gizwits.smart.sdk.core.network.model.NetworkRequestChangePasswordParams
import com.gizwits.smart.sdk.core.network.model.NetworkRequestEmailVerificationCode
import com.gizwits.smart.sdk.core.network.model.NetworkRequestForgotWithEmailParams
import com.gizwits.smart.sdk.core.network.model.NetworkRequestForgotWithMobileParams
import com.gizwits.smart.sdk.core.network.model.NetworkRequestPhoneVerificationCode
import com.gizwits.smart.sdk.core.network.model.NetworkUnbindDeviceInfoList
import com.gizwits.smart.sdk.core.network.model.NetworkUnboundDevicesInfo
import com.gizwits.smart.sdk.core.network.model.NetworkUpdateDeviceInfo
import com.gizwits.smart.sdk.core.network.model.NetworkUserInfo
import com.gizwits.smart.sdk.core.network.model.NetworkUserToken
import com.gizwits.smart.sdk.core.network.model.RegisterUserPhoneInfo
import com.gizwits.smart.sdk.core.network.model.RegisterUserUserNameInfo
import com.gizwits.smart.sdk.core.network.model.RegisterUserWithCodeInfo
import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

internal interface OpenApi {
    /**
     * app token
     */
    @POST("app/request_token")
    suspend fun fetchAppToken(): Result<NetworkAppToken>

    /**
     * send verification phone
     */
    @POST("app/sms_code")
    suspend fun sendPhoneVerificationCode(
        @Header("Authorization") appToken: String,
        @Body requestPhoneVerificationCode: NetworkRequestPhoneVerificationCode
    ): Result<Unit>

    @POST("v5/app/mail/code")
    suspend fun sendEmailLoginVerifyCode(
        @Body requestEmailVerificationCode: NetworkRequestEmailVerificationCode,
    ): Result<Unit>

    @POST("v5/app/user/register")
    suspend fun registerWithEmail(
        @Body info: RegisterUserWithCodeInfo,
    ): Result<NetworkAepUserToken>

    /**
     * Same path as forgotWithEmail; the two differ only by body type.
     */
    @POST("v5/app/user/reset-password")
    suspend fun forgotWithMobile(
        @Body info: NetworkRequestForgotWithMobileParams,
    ): Result<Unit>

    @POST("v5/app/user/reset-password")
    suspend fun forgotWithEmail(
        @Body info: NetworkRequestForgotWithEmailParams,
    ): Result<Unit>

    @PUT("v5/app/user/pwd")
    suspend fun changePasswordWithOldPassword(
        @Header("X-Gizwits-User-token") userToken: String,
        @Body info: NetworkRequestChangePasswordParams,
    ): Result<Unit>

    @POST("v5/app/mobile/login")
    suspend fun loginWithMobile(
        @Body loginUserInfo: LoginWithMobileParams
    ): Result<NetworkUserToken>

    @POST("v5/app/mail/login")
    suspend fun loginWithEmail(
        @Body loginUserInfo: LoginWithEmailParams
    ): Result<NetworkUserToken>

    /**
     * DELETE on app/users deletes the account, while POST on the same path registers or logs in
     * anonymously.
     */
    @DELETE("app/users")
    suspend fun destroyAccount(
        @Header("X-Gizwits-User-token") userToken: String
    ): Result<Unit>

    /**
     * phone register user
     */
    @POST("app/users")
    suspend fun registerWithPhone(@Body phoneInfo: RegisterUserPhoneInfo): Result<Unit>

    /**
     * account register user
     */
    @POST("app/users")
    suspend fun registerWithAccount(@Body info: RegisterUserUserNameInfo): Result<Unit>

    /**
     * account login
     */
    @POST("app/login")
    suspend fun loginUser(@Body loginUserInfo: NetworkLoginUserInfo): Result<NetworkUserToken>

    /**
     * anonymous login
     */
    @POST("app/users")
    suspend fun loginByAnonymous(@Body info: NetworkLoginAnonymousInfo): Result<NetworkUserToken>

    /**
     * logout
     */
    @DELETE("app/logout")
    suspend fun logoutUser(@Header("Authorization") token: String): Result<Unit>

    /**
     * request user info
     */
    @GET("app/users")
    suspend fun fetchUserInfo(@Header("Authorization") token: String): Result<NetworkUserInfo>

    /**
     * bind device
     */
    @POST("app/bindings")
    suspend fun bindDevice(
        @Header("Authorization") userToken: String,
        @Body bindDeviceInfoList: NetworkBindDeviceInfoList
    ): Result<NetworkBoundDevicesInfo>

    /**
     * update desc
     */
    @PUT("app/bindings/{did}")
    suspend fun updateDeviceInfo(
        @Header("Authorization") userToken: String,
        @Path("did") did: String,
        @Body data: NetworkUpdateDeviceInfo
    ): Result<Unit>

    /**
     * unbind device
     */
    @HTTP(method = "DELETE", path = "app/bindings", hasBody = true)
    suspend fun unbindDevice(
        @Header("Authorization") userToken: String,
        @Body unbindDeviceInfoList: NetworkUnbindDeviceInfoList
    ): Result<NetworkUnboundDevicesInfo>

    /**
     * request user bound device list
     *
     * @param userToken User token
     * @param limit The number of items to be returned, default 999
     * @param skip The number of items to be skipped, default 0
     * @param isShowDisabled 	Whether to display disabled devices, default 0
     * @param isShowProtoVersion 	Whether to display equipment protocol information, not sent by default
     */
    @GET("app/smartHome/v2/users/devices")
    suspend fun fetchBoundDeviceList(
        @Header("Authorization") userToken: String,
        @Query("limit") limit: Int? = 999,
        @Query("skip") skip: Int? = 0,
        @Query("show_disabled") isShowDisabled: Int? = 0,
        @Query("show_proto_ver") isShowProtoVersion: Int? = null
    ): Result<NetworkBoundDeviceList>

    /**
     * get device info
     * @param userToken User token (from user login), ability to access device
     * @param deviceId Device ID, DID unique identifier of device
     */
    @GET("app/devices/{deviceId}")
    suspend fun fetchDeviceProfile(
        @Header("Authorization") userToken: String,
        @Path("deviceId") deviceId: String
    ): Result<NetworkDeviceProfile>

    /**
     * get key ble
     * @param userToken User token (from user login), ability to access device
     * @param productKey Product ID
     * @param body Device information
     */
    @POST("v3/product/{productKey}/auth-verify")
    suspend fun getBleKey(
        @Header("Authorization") userToken: String,
        @Path("productKey") productKey: String,
        @Body body: GetBleKeyInfo
    ): Result<BleKeyRes>

    /**
     * bind mac
     * @param userToken User token (from user login), ability to access device
     * @param bindDeviceParams fetchBleKey result for product of device
     */
    @POST("app/bind_mac")
    suspend fun bindDeviceWithMac(
        @Header("Authorization") userToken: String,
        @Header("X-Gizwits-Timestamp") timestamp: String,
        @Header("X-Gizwits-Signature") signature: String,
        @Body bindDeviceParams: NetworkBindDeviceWithMacInfo
    ): Result<BindDeviceInfo>

    /**
     * register ble device
     * @param userToken User token (from user login), ability to access device
     * @param productKey Product Key
     * The leading slash makes Retrofit resolve this against the host root.
     */
    @POST("/dev/{productKey}/device")
    suspend fun registerDevice(
        @Header("X-Gizwits-User-token") userToken: String,
        @Path("productKey") productKey: String,
        @Body data: NetworkRegisterDeviceInfo,
    ): Result<String>

    /**
     * get device registration information
     * @param userToken User token (from user login), ability to access device
     * @param randomCode Device random verification code
     */
    @GET("app/device/random_codes")
    suspend fun fetchDeviceRegistrationInfo(
        @Header("Authorization") userToken: String,
        @Query("randomCodes") randomCode: String
    ): Result<NetworkDeviceRegistrationInfo>

    /**
     * get clinkey device bind code
     * @param userToken User token (from user login), ability to access device
     */
    @POST("app/qk/bind/code")
    suspend fun fetchQingKeConfigInfo(
        @Header("Authorization") userToken: String,
        @Body fetchQingKeConfigInfoParams: NetworkFetchQingKeConfigInfoParams
    ): Result<NetworkFetchQingKeConfigInfoWapper>

    /**
     * get config file of datapoint
     * @param productKey productKey
     */
    @GET("app/datapoint")
    suspend fun fetchDataPointConfig(
        @Query("product_key") productKey: String
    ): Result<String>

    /**
     * get device version info
     * @param userToken User token (from user login), ability to access device
     * @param mac device mac trim :
     * @param productKey build by product
     */
    @GET("app/device/deviceVersion")
    suspend fun fetchDeviceVersionInfo(
        @Header("Authorization") userToken: String,
        @Query("mac") mac: String,
        @Query("productKey") productKey: String
    ): Result<NetworkDeviceVersionInfo>

    /**
     * check version
     * @param userToken User token (from user login), ability to access device
     * @param deviceId available after the device is bound
     */
    @POST("app/otaPushRecord/ota/updateAndCheck/{deviceId}")
    suspend fun checkDeviceVersion(
        @Header("Authorization") userToken: String,
        @Path("deviceId") deviceId: String,
        @Body checkDeviceVersionParams: NetworkCheckUpdateParams
    ): Result<NetworkCheckUpdateResultInfoWapper>

    /**
     * query timer
     * @param userToken User token (from user login), ability to access device
     * @param sno available after the device is bound
     */
    @POST("app/device_scheduler/{sno}/scheduler/page")
    suspend fun queryDeviceTimer(
        @Header("Authorization") userToken: String,
        @Path("sno") sno: String,
        @Body data: JsonObject,
        ): Result<GizQueryDeviceTimerResult>

    /**
     * create timer
     * @param userToken User token (from user login), ability to access device
     * @param sno available after the device is bound
     */
    @POST("app/device_scheduler/{sno}/scheduler")
    suspend fun createDeviceTimer(
        @Header("Authorization") userToken: String,
        @Path("sno") sno: String,
        @Body data: JsonObject
    ): Result<Unit>

    /**
     * delete timer
     * @param userToken User token (from user login), ability to access device
     * @param sno available after the device is bound
     * @param id timer id
     */
    @DELETE("app/device_scheduler/{sno}/scheduler/{id}")
    suspend fun deleteDeviceTimer(
        @Header("Authorization") userToken: String,
        @Path("sno") sno: String,
        @Path("id") id: Int,
    ): Result<Unit>

    /**
     * edit timer
     * @param userToken User token (from user login), ability to access device
     * @param sno available after the device is bound
     * @param data timer info
     */
    @PUT("app/device_scheduler/{sno}/scheduler")
    suspend fun editDeviceTimer(
        @Header("Authorization") userToken: String,
        @Path("sno") sno: String,
        @Body data: JsonObject,
    ): Result<Unit>
}
