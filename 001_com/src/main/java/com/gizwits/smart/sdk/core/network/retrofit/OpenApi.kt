/*
 * Declares the Retrofit endpoints for app tokens, account sign-up, login and password reset,
 * device binding and registration, BLE keys, data-point configs and OTA checks. Retrofit generates
 * the implementation, and each suspend call hands back its decoded body wrapped in Result. The
 * interface keeps no state. Callers pass the user token into the X-Gizwits-User-token header on
 * every authenticated call. Several methods share one path and are told apart only by HTTP method
 * or body type. Paths without a leading slash resolve against the base URL's path.
 */
package com.gizwits.smart.sdk.core.network.retrofit

import com.gizwits.smart.sdk.core.data.model.BindDeviceInfo
import com.gizwits.smart.sdk.core.network.model.BleKeyRes
import com.gizwits.smart.sdk.core.network.model.GetBleKeyInfo
import com.gizwits.smart.sdk.core.network.model.LoginWithEmailParams
import com.gizwits.smart.sdk.core.network.model.LoginWithMobileParams
import com.gizwits.smart.sdk.core.network.model.NetworkAepUserToken
import com.gizwits.smart.sdk.core.network.model.NetworkAppToken
import com.gizwits.smart.sdk.core.network.model.NetworkBindDeviceInfoList
import com.gizwits.smart.sdk.core.network.model.NetworkBindDeviceWithMacInfo
import com.gizwits.smart.sdk.core.network.model.NetworkBoundDeviceList
import com.gizwits.smart.sdk.core.network.model.NetworkBoundDevicesInfo
import com.gizwits.smart.sdk.core.network.model.NetworkCheckUpdateParams
import com.gizwits.smart.sdk.core.network.model.NetworkCheckUpdateResultInfo
import com.gizwits.smart.sdk.core.network.model.NetworkDeviceProfile
import com.gizwits.smart.sdk.core.network.model.NetworkDeviceRegistrationInfo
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
import com.gizwits.smart.sdk.core.network.model.RegisterUserUserNameInfo
import com.gizwits.smart.sdk.core.network.model.RegisterUserWithCodeInfo
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The retrofit service for Gizwits Open API interface.
 */
internal interface OpenApi {

    /** -------Token API------- **/

    @POST("app/request_token")
    suspend fun fetchAppToken() : Result<NetworkAppToken>

    /** -------AEP接口------- **/

    @POST("v5/app/mobile/code")
    suspend fun sendMobileLoginVerifyCode(
        @Body requestPhoneVerificationCode: NetworkRequestPhoneVerificationCode,
    ): Result<Unit>

    /**
     * Email counterpart of the mobile code request. It has a separate path and body type, and no
     * user token is needed.
     */
    @POST("v5/app/mail/code")
    suspend fun sendEmailLoginVerifyCode(
        @Body requestEmailVerificationCode: NetworkRequestEmailVerificationCode,
    ): Result<Unit>

    /**
     * This uses the same path and body type as registerWithEmail. The server can only tell the two
     * apart by the account value inside the body.
     */
    @POST("v5/app/user/register")
    suspend fun registerWithMobile(
        @Body info: RegisterUserWithCodeInfo,
    ): Result<NetworkAepUserToken>

    /**
     * This is identical on the wire to registerWithMobile.
     */
    @POST("v5/app/user/register")
    suspend fun registerWithEmail(
        @Body info: RegisterUserWithCodeInfo,
    ): Result<NetworkAepUserToken>

    /**
     * This shares its path with forgotWithEmail. Only the serialized body type differs.
     */
    @POST("v5/app/user/reset-password")
    suspend fun forgotWithMobile(
        @Body info: NetworkRequestForgotWithMobileParams,
    ): Result<Unit>

    /**
     * This has the same endpoint as forgotWithMobile, but sends the email-specific reset
     * parameters.
     */
    @POST("v5/app/user/reset-password")
    suspend fun forgotWithEmail(
        @Body info: NetworkRequestForgotWithEmailParams,
    ): Result<Unit>

    /**
     * Unlike the reset calls above, this needs a logged-in user token in the header.
     */
    @PUT("v5/app/user/pwd")
    suspend fun changePasswordWithOldPassword(
        @Header("X-Gizwits-User-token") userToken: String,
        @Body info: NetworkRequestChangePasswordParams,
    ): Result<Unit>

    /**
     * Login here yields NetworkUserToken, while the register calls above yield
     * NetworkAepUserToken.
     */
    @POST("v5/app/mobile/login")
    suspend fun loginWithMobile(
        @Body loginUserInfo: LoginWithMobileParams
    ): Result<NetworkUserToken>

    /**
     * This is the email variant of loginWithMobile and returns the same token type.
     */
    @POST("v5/app/mail/login")
    suspend fun loginWithEmail(
        @Body loginUserInfo: LoginWithEmailParams
    ): Result<NetworkUserToken>

    /** -------User API------- **/

    /**
     * 匿名登录小循环
     */
    @POST("app/users")
    suspend fun loginByAnonymous(
        @Body info: NetworkLoginAnonymousInfo
    ) : Result<NetworkUserToken>

    /**
     * This uses the same app/users path as the anonymous login, registration and user-info calls.
     * The DELETE method is what selects account removal.
     */
    @DELETE("app/users")
    suspend fun destroyAccount(
        @Header("X-Gizwits-User-token") userToken: String
    ): Result<Unit>

    /**
     * This is a POST to app/users like loginByAnonymous, but it sends a username/password body
     * instead.
     */
    @POST("app/users")
    suspend fun registerWithAccount(
        @Body info: RegisterUserUserNameInfo,
    ): Result<NetworkUserToken>

    /**
     * Password login returns the same token type as anonymous login.
     */
    @POST("app/login")
    suspend fun loginUser(
        @Body loginUserInfo: NetworkLoginUserInfo,
    ): Result<NetworkUserToken>

    /**
     * Bind devices to a account.
     *
     * @param userToken The user token
     * @param bindDeviceInfoList The info that need to bind devices
     * */
    @POST("app/bindings")
    suspend fun bindDevice(
        @Header("X-Gizwits-User-token") userToken: String,
        @Body bindDeviceInfoList: NetworkBindDeviceInfoList,
    ): Result<NetworkBoundDevicesInfo>

    /**
     * The did argument is substituted into the URL path, so it selects which binding gets updated.
     */
    @PUT("app/bindings/{did}")
    suspend fun updateDeviceInfo(
        @Header("X-Gizwits-User-token") userToken: String,
        @Path("did") did: String,
        @Body data: NetworkUpdateDeviceInfo
    ): Result<Unit>

    /**
     * 绑定设备，通过设备MAC
     */
    @POST("app/bind_mac")
    suspend fun bindDeviceWithMac(
        @Header("X-Gizwits-User-token") userToken: String,
        @Header("X-Gizwits-Timestamp") timestamp: String,
        @Header("X-Gizwits-Signature") signature: String,
        @Body bindDeviceParams: NetworkBindDeviceWithMacInfo
    ): Result<BindDeviceInfo>

    /**
     * The leading slash makes Retrofit resolve this from the host root, discarding any path in the
     * base URL. The productKey argument fills the path segment, and the response is returned as a
     * raw String.
     */
    @POST("/dev/{productKey}/device")
    suspend fun registerDevice(
        @Header("X-Gizwits-User-token") userToken: String,
        @Path("productKey") productKey: String,
        @Body data: NetworkRegisterDeviceInfo,
    ): Result<String>

    @HTTP(method = "DELETE", path = "app/bindings", hasBody = true)
    suspend fun unbindDevice(
        @Header("X-Gizwits-User-token") userToken: String,
        @Body unbindDeviceInfoList: NetworkUnbindDeviceInfoList,
    ): Result<NetworkUnboundDevicesInfo>

    /**
     * productKey picks the product in the path, and the user token authenticates the key request.
     */
    @POST("v3/product/{productKey}/auth-verify")
    suspend fun getBleKey(
        @Header("X-Gizwits-User-token") userToken: String,
        @Path("productKey") productKey: String,
        @Body body: GetBleKeyInfo,
    ): Result<BleKeyRes>

    /**
     * This ends the session identified by the token passed in the header.
     */
    @DELETE("app/logout")
    suspend fun logoutUser(
        @Header("X-Gizwits-User-token") token: String
    ): Result<Unit>


    /**
     * A GET on app/users returns the profile of the token's owner.
     */
    @GET("app/users")
    suspend fun fetchUserInfo(
        @Header("X-Gizwits-User-token") token: String
    ) : Result<NetworkUserInfo>

    /**
     * Callers may omit the paging arguments. Passing only a token sends limit=999, skip=0 and
     * show_disabled=0. Retrofit drops null query values, so show_proto_ver is sent only when
     * given.
     */
    @GET("app/bindings")
    suspend fun fetchBoundDeviceList(
        @Header("X-Gizwits-User-token") userToken: String,
        @Query("limit") limit: Int? = 999,
        @Query("skip") skip: Int? = 0,
        @Query("show_disabled") isShowDisabled: Int? = 0,
        @Query("show_proto_ver") isShowProtoVersion: Int? = null,
    ) : Result<NetworkBoundDeviceList>

    /**
     * This sends no user token, only the product_key query. The config is returned as an unparsed
     * String.
     */
    @GET("app/datapoint")
    suspend fun fetchDataPointConfig(
        @Query("product_key") productKey: String,
    ): Result<String>

    /**
     * deviceId is placed in the path to select which device profile is fetched.
     */
    @GET("app/devices/{deviceId}")
    suspend fun fetchDeviceProfile(
        @Header("X-Gizwits-User-token") userToken: String,
        @Path("deviceId") deviceId: String,
    ) : Result<NetworkDeviceProfile>

    /**
     * The random_codes query goes out as one string. The response decodes into an array, so one
     * call can return several registrations.
     */
    @GET("app/device_register")
    suspend fun fetchDeviceRegistrationInfo(
        @Header("X-Gizwits-User-token") userToken: String,
        @Query("random_codes") randomCode: String,
    ) : Result<Array<NetworkDeviceRegistrationInfo>>

    /**
     * The leading slash resolves this from the host root, not from the base URL's path. deviceId
     * fills the path, and the parameters body is posted for the update check.
     */
    @POST("/app/ota/v4.1/update_and_check/{deviceId}")
    suspend fun checkDeviceVersion(
        @Header("X-Gizwits-User-token") userToken: String,
        @Path("deviceId") deviceId: String,
        @Body checkDeviceVersionParams: NetworkCheckUpdateParams,
    ) : Result<NetworkCheckUpdateResultInfo>
}
