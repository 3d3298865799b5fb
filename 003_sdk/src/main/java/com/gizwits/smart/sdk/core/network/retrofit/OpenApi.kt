/*
 * Declares the Retrofit endpoints of the cloud open API used by the SDK: app token, SMS code, user
 * registration and login, device binding and unbinding, device profile and registration lookups,
 * firmware checks, configuration codes and BLE keys. Every method is a suspend call that returns a
 * Result wrapping its response model. Most calls take the token in the Authorization header,
 * passed as a plain string, so callers must first obtain it. sendPhoneVerificationCode takes the
 * app token from fetchAppToken. The device and user calls take the user token that loginUser or
 * loginByAnonymous return.
 */
package com.gizwits.smart.sdk.core.network.retrofit

import com.gizwits.smart.sdk.core.data.model.BindDeviceInfo
import com.gizwits.smart.sdk.core.network.model.BleKeyRes
import com.gizwits.smart.sdk.core.network.model.GetBleKeyInfo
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
import com.gizwits.smart.sdk.core.network.model.NetworkRequestPhoneVerificationCode
import com.gizwits.smart.sdk.core.network.model.NetworkUnbindDeviceInfoList
import com.gizwits.smart.sdk.core.network.model.NetworkUnboundDevicesInfo
import com.gizwits.smart.sdk.core.network.model.NetworkUpdateDeviceInfo
import com.gizwits.smart.sdk.core.network.model.NetworkUserInfo
import com.gizwits.smart.sdk.core.network.model.NetworkUserToken
import com.gizwits.smart.sdk.core.network.model.RegisterUserPhoneInfo
import com.gizwits.smart.sdk.core.network.model.RegisterUserUserNameInfo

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
 * Retrofit generates the implementation. None of the paths starts with a slash, so each is
 * resolved against the path of the configured base URL rather than the host root.
 */
internal interface OpenApi {

  /**
   * Takes no header or body. The token it returns is the app token that sendPhoneVerificationCode
   * expects, not the user token that the binding and device calls send.
   */
  @POST("app/request_token")
  suspend fun fetchAppToken(): Result<NetworkAppToken>

  /**
   * Authorization here carries the app token, and the string is sent exactly as given. Any scheme
   * prefix the server needs must therefore already be part of appToken.
   */
  @POST("app/sms_code")
  suspend fun sendPhoneVerificationCode(
          @Header("Authorization") appToken: String,
          @Body requestPhoneVerificationCode: NetworkRequestPhoneVerificationCode
  ): Result<Unit>

  /**
   * The same POST path serves registerWithAccount and loginByAnonymous. Only the body fields
   * distinguish phone, username and anonymous requests.
   */
  @POST("app/users")
  suspend fun registerWithPhone(@Body phoneInfo: RegisterUserPhoneInfo): Result<Unit>

  /**
   * The body carries only a username and password, so this path needs no SMS code from
   * sendPhoneVerificationCode.
   */
  @POST("app/users")
  suspend fun registerWithAccount(@Body info: RegisterUserUserNameInfo): Result<Unit>

  /**
   * 匿名登录用户
   */
  @POST("app/users")
  suspend fun loginByAnonymous(@Body info: NetworkLoginAnonymousInfo): Result<NetworkUserToken>

  /**
   * The returned NetworkUserToken becomes a UserToken through asUserToken. Its token string is
   * what later calls put in Authorization.
   */
  @POST("app/login")
  suspend fun loginUser(@Body loginUserInfo: NetworkLoginUserInfo): Result<NetworkUserToken>

  /**
   * A single request carries a list wrapper, so several devices can be bound at once.
   */
  @POST("app/bindings")
  suspend fun bindDevice(
          @Header("Authorization") userToken: String,
          @Body bindDeviceInfoList: NetworkBindDeviceInfoList
  ): Result<NetworkBoundDevicesInfo>

  /**
   * Retrofit URL-encodes path values by default, so a did containing a slash becomes %2F instead
   * of adding a path segment.
   */
  @PUT("app/bindings/{did}")
  suspend fun updateDeviceInfo(
          @Header("Authorization") userToken: String,
          @Path("did") did: String,
          @Body data: NetworkUpdateDeviceInfo
  ): Result<Unit>

  /**
   * 通过Mac绑定设备，请求需带时间戳和签名
   */
  @POST("app/bind_mac")
  suspend fun bindDeviceWithMac(
          @Header("Authorization") userToken: String,
          @Header("X-Gizwits-Timestamp") timestamp: String,
          @Header("X-Gizwits-Signature") signature: String,
          @Body bindDeviceParams: NetworkBindDeviceWithMacInfo
  ): Result<BindDeviceInfo>

  /**
   * The body is a raw String rather than a model, so its bytes on the wire depend on the converter
   * that the Retrofit instance applies to String.
   */
  @POST("app/device/btDeviceReset/{productKey}")
  suspend fun registerDevice(
          @Header("Authorization")
          userToken: String,
          @Path("productKey")
          productKey: String,
          @Body data: String
  ): Result<Unit>

  /** DELETE 请求需要带 body，因此使用 @HTTP */
  @HTTP(method = "DELETE", path = "app/bindings", hasBody = true)
  suspend fun unbindDevice(
          @Header("Authorization") userToken: String,
          @Body unbindDeviceInfoList: NetworkUnbindDeviceInfoList
  ): Result<NetworkUnboundDevicesInfo>

  /**
   * 注销用户
   */
  @DELETE("app/logout")
  suspend fun logoutUser(@Header("Authorization") token: String): Result<Unit>

  /**
   * Uses the same path as the registration calls but with GET. The user whose profile is returned
   * is identified only by the token.
   */
  @GET("app/users")
  suspend fun fetchUserInfo(@Header("Authorization") token: String): Result<NetworkUserInfo>

  /**
   * 查询用户绑定设备列表
   */
  @GET("app/smartHome/v2/users/devices")
  suspend fun fetchBoundDeviceList(
          @Header("Authorization") userToken: String,
          @Query("limit") limit: Int? = 999,
          @Query("skip") skip: Int? = 0,
          @Query("show_disabled") isShowDisabled: Int? = 0,
          @Query("show_proto_ver") isShowProtoVersion: Int? = null
  ): Result<NetworkBoundDeviceList>

  /** 查询产品数据点配置 */
  @GET("app/datapoint")
  suspend fun fetchDataPointConfig(@Query("product_key") productKey: String): Result<String>

  /** 获取设备信息 */
  @GET("app/devices/{deviceId}")
  suspend fun fetchDeviceProfile(
          @Header("Authorization") userToken: String,
          @Path("deviceId") deviceId: String
  ): Result<NetworkDeviceProfile>

  /**
   * 获取设备注册信息
   */
  @GET("app/device/random_codes")
  suspend fun fetchDeviceRegistrationInfo(
          @Header("Authorization") userToken: String,
          @Query("randomCodes") randomCode: String
  ): Result<NetworkDeviceRegistrationInfo>

  /**
   * mac and productKey go out as query parameters, which Retrofit URL-encodes. Both are non-null,
   * so both are always present.
   */
  @GET("app/device/deviceVersion")
  suspend fun fetchDeviceVersionInfo(
          @Header("Authorization") userToken: String,
          @Query("mac") mac: String,
          @Query("productKey") productKey: String
  ): Result<NetworkDeviceVersionInfo>

  /** 检查设备固件更新 */
  @POST("app/otaPushRecord/ota/updateAndCheck/{deviceId}")
  suspend fun checkDeviceVersion(
          @Header("Authorization") userToken: String,
          @Path("deviceId") deviceId: String,
          @Body checkDeviceVersionParams: NetworkCheckUpdateParams
  ): Result<NetworkCheckUpdateResultInfoWapper>

  /** 获取QingKe配置信息 */
  @POST("app/qk/bind/code")
  suspend fun fetchQingKeConfigInfo(
          @Header("Authorization") userToken: String,
          @Body fetchQingKeConfigInfoParams: NetworkFetchQingKeConfigInfoParams
  ): Result<NetworkFetchQingKeConfigInfoWapper>

  /**
   * 获取BLE key
   */
  @POST("v3/product/{productKey}/auth-verify")
  suspend fun getBleKey(
          @Header("Authorization") userToken: String,
          @Path("productKey") productKey: String,
          @Body body: GetBleKeyInfo
  ): Result<BleKeyRes>
}
