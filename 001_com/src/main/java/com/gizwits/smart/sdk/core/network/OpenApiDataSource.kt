/*
 * Declares the cloud API the SDK calls for accounts, device binding and registration, profiles,
 * cloud OTA checks, V5 onboarding and BLE keys. Every call is a suspend function that returns a
 * Result instead of throwing. The companion holds one shared implementation, built as a
 * RetrofitOpenApiDataSource against a default host. getInstance hands out that object, and
 * updateServerInfo reconfigures it in place, so callers keep the same reference after a server
 * change. Both companion methods lock on the companion object.
 */
package com.gizwits.smart.sdk.core.network

import com.gizwits.smart.sdk.common.ServerInfoStruct
import com.gizwits.smart.sdk.core.data.model.BindDeviceInfo
import com.gizwits.smart.sdk.core.data.model.BoundDeviceList
import com.gizwits.smart.sdk.core.data.model.BoundDevicesInfo
import com.gizwits.smart.sdk.core.data.model.CheckUpdateResultInfo
import com.gizwits.smart.sdk.core.data.model.DeviceProfile
import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo
import com.gizwits.smart.sdk.core.data.model.UnboundDevicesInfo
import com.gizwits.smart.sdk.core.data.model.UserInfo
import com.gizwits.smart.sdk.core.data.model.UserToken
import com.gizwits.smart.sdk.core.network.model.BleKeyRes
import com.gizwits.smart.sdk.core.network.retrofit.RetrofitOpenApiDataSource
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import unnamed.UnPackRegisterDeviceRes

interface OpenApiDataSource {
    // 账号：登录方式
    //  |I| 使用账号登录
    suspend fun loginWithAccount(username: String, password: String): Result<UserToken>

    //  |I| 匿名登录
    suspend fun loginByAnonymous(phoneID: String): Result<UserToken>
    suspend fun sendEmailLoginVerifyCode(email: String, lang: String?): Result<Unit>

    //  |I| 使用邮箱验证码登录
    suspend fun loginWithEmail(email: String, code: String): Result<UserToken>
    /**
     * Sends the mobile code; phoneCode and phone here are the same pair that loginWithMobile takes
     * together with the code.
     */
    suspend fun sendMobileLoginVerifyCode(
        phoneCode: String, phone: String, lang: String?
    ): Result<Unit>

    //  |I| 使用手机验证码登录
    suspend fun loginWithMobile(phoneCode: String, phone: String, code: String): Result<UserToken>

    //  |II| 使用用户名注册
    suspend fun registerWithAccount(username: String, password: String): Result<UserToken>

    //  |II| 使用手机号注册
    suspend fun registerWithMobile(
        phoneCode: String, phone: String, code: String, password: String
    ): Result<UserToken>

    //  |II| 使用邮箱注册
    suspend fun registerWithEmail(email: String, code: String, password: String): Result<UserToken>
    suspend fun destroyAccount(): Result<Unit>

    // 设备：通用
    //  |I| 绑定设备
    suspend fun bindDevice(deviceId: String, passcode: String): Result<BoundDevicesInfo>
    /**
     * Binds by MAC and productKey instead of deviceId and passcode, and returns BindDeviceInfo
     * rather than the BoundDevicesInfo of bindDevice; alias and remark may be null.
     */
    suspend fun bindDeviceWithMac(
        mac: String, productKey: String, devAlias: String?, remark: String?
    ): Result<BindDeviceInfo>

    suspend fun updateDeviceInfo(did: String, devAlias: String?, remark: String?): Result<Unit>
    /**
     * Every argument after productKey is nullable, and the result is UnPackRegisterDeviceRes
     * rather than a data.model class.
     */
    suspend fun registerDevice(
        mac: String, productKey: String, isReset: Boolean?, passcode: String?, gwDid: String?
    ): Result<UnPackRegisterDeviceRes>

    //  |I| 修改忘记密码
    suspend fun forgotWithMobile(
        phoneCode: String, phone: String, code: String, password: String
    ): Result<Unit>

    suspend fun forgotWithEmail(email: String, code: String, password: String): Result<Unit>

    //  |I| 修改密码
    suspend fun changePasswordWithOldPassword(newPassword: String, oldPassword: String): Result<Unit>

    //  |I| 删除绑定关系
    suspend fun unbindDevice(deviceId: String): Result<UnboundDevicesInfo>

    suspend fun logout(): Result<Unit>

    //  |I| 获取用户详细信息
    suspend fun fetchUserInfo(): Result<UserInfo>

    //  |I| 设备列表
    suspend fun fetchBoundDeviceList(): Result<BoundDeviceList>
    /**
     * Returns the configuration as a plain String, left for the caller to parse.
     */
    suspend fun fetchDataPointConfig(productKey: String): Result<String>
    suspend fun fetchDeviceProfile(deviceId: String): Result<DeviceProfile>

    // OTA 升级
    /// Cloud OTA 版本检查。
    suspend fun checkDeviceVersion(
        did: String,
        type: GizOTAFirmwareType,
        hardVersion: String,
        softVersion: String,
    ): Result<CheckUpdateResultInfo>

    // V5 proptech onboarding
    suspend fun fetchDeviceRegistrationInfo(
        ssid: String, password: String, productKey: String, sn: UInt?
    ): Result<List<DeviceRegistrationInfo>>

    // V5 上云但无 SN
    suspend fun fetchAllDeviceRegistrationInfo(
        ssid: String, password: String
    ): Result<List<DeviceRegistrationInfo>>

    /**
     * Keyed by MAC plus productKey, the same pair that bindDeviceWithMac uses.
     */
    suspend fun getBleKey(
        mac: String, productKey: String
    ): Result<BleKeyRes>

    companion object {
        // Initialized once; nothing shown reassigns it, so getInstance returns this same object
        // every time.
        private var openApiDataSourceImpl: OpenApiDataSource =
            RetrofitOpenApiDataSource(ServerInfoStruct("api.gizwits.com"))

        @Synchronized
        fun getInstance(): OpenApiDataSource {
            return openApiDataSourceImpl
        }

        @Synchronized
        fun updateServerInfo(serverInfo: ServerInfoStruct) {
            // The cast holds because the field starts as a RetrofitOpenApiDataSource and is not
            // replaced; server changes go through that object rather than a new instance.
            val dataImpl = openApiDataSourceImpl as RetrofitOpenApiDataSource
            dataImpl.updateServerInfo(serverInfo)
        }
    }

}
