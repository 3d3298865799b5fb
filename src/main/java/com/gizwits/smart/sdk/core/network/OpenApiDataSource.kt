/*
 * Declares the suspend calls the SDK makes against the cloud open API: account login,
 * registration, password recovery and deletion, device binding and registration, configuration
 * lookups, firmware version checks and device timers. Each call suspends and hands back a Kotlin
 * Result that holds either the parsed model, or Unit when only success matters, or a failure. The
 * companion keeps one RetrofitOpenApiDataSource. getInstance returns it, and updateServerInfo
 * passes a new ServerInfoStruct to that same object. Both run under the companion's lock.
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
import com.gizwits.smart.sdk.core.network.model.GizDeviceLocalTimerItem
import com.gizwits.smart.sdk.core.network.model.GizDeviceLocalTimerParams
import com.gizwits.smart.sdk.core.network.model.NetworkDeviceVersionInfoRes
import com.gizwits.smart.sdk.core.network.model.NetworkFetchQingKeConfigInfo
import com.gizwits.smart.sdk.core.network.retrofit.RetrofitOpenApiDataSource
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import unnamed.UnPackRegisterDeviceRes

/**
 * Callers get an implementation through getInstance instead of building one, so every caller
 * shares the instance held in the companion.
 */
interface OpenApiDataSource {

    /**
     * Each login variant here resolves to a UserToken on success. The verify-code variants take a
     * code as a separate argument.
     */
    suspend fun loginWithAccount(
        username: String,
        password: String,
    ): Result<UserToken>

    suspend fun loginByAnonymous(
        phoneID: String,
    ): Result<UserToken>

    /**
     * lang is nullable, so a caller may leave it out and let the implementation decide how to
     * handle the language.
     */
    suspend fun sendEmailLoginVerifyCode(
        email: String,
        lang: String?,
    ): Result<Unit>

    suspend fun loginWithEmail(
        email: String,
        code: String,
    ): Result<UserToken>

    suspend fun sendMobileLoginVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String?,
    ): Result<Unit>

    suspend fun loginWithMobile(
        phoneCode: String,
        phone: String,
        code: String,
    ): Result<UserToken>

    suspend fun registerWithAccount(
        username: String,
        password: String,
    ): Result<Unit>

    suspend fun sendMobileRegisterVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String?,
    ): Result<Unit>

    suspend fun registerWithPhone(
        phoneCode: String,
        phone: String,
        password: String,
        code: String,
    ): Result<Unit>

    suspend fun sendEmailRegisterVerifyCode(
        email: String,
        lang: String?,
    ): Result<Unit>

    suspend fun registerWithEmail(
        email: String,
        password: String,
        code: String,
    ): Result<Unit>

    suspend fun sendMobileDestroyVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String?,
    ): Result<Unit>

    suspend fun destroyWithPhone(
        phoneCode: String,
        phone: String,
        code: String,
    ): Result<Unit>

    suspend fun sendEmailDestroyVerifyCode(
        email: String,
        lang: String?,
    ): Result<Unit>

    suspend fun destroyWithEmail(
        email: String,
        code: String,
    ): Result<Unit>

    /**
     * The method takes no account identifier, so the account it acts on is not passed in through
     * this interface. The same holds for logout and fetchUserInfo.
     */
    suspend fun destroyAccount(): Result<Unit>

    suspend fun forgotWithMobile(
        phoneCode: String, phone: String, code: String, password: String
    ): Result<Unit>

    suspend fun forgotWithEmail(email: String, code: String, password: String): Result<Unit>

    suspend fun changePasswordWithOldPassword(oldPassword: String, newPassword: String): Result<Unit>

    suspend fun logout(): Result<Unit>

    suspend fun fetchUserInfo(): Result<UserInfo>

    /**
     * Binding by deviceId and passcode yields BoundDevicesInfo. Binding by MAC yields a different
     * model, BindDeviceInfo.
     */
    suspend fun bindDevice(
        deviceId: String,
        passcode: String,
    ): Result<BoundDevicesInfo>

    /**
     * devAlias and remark are optional, so a device can be bound by MAC and productKey alone.
     */
    suspend fun bindDeviceWithMac(
        mac: String,
        productKey: String,
        devAlias: String?,
        remark: String?,
    ): Result<BindDeviceInfo>

    /**
     * The device is addressed by did here, not by MAC. alias and remark stay nullable so either
     * one can be sent on its own.
     */
    suspend fun updateDeviceInfo(
        did: String,
        devAlias: String?,
        remark: String?,
    ): Result<Unit>

    suspend fun unbindDevice(
        deviceId: String,
    ): Result<UnboundDevicesInfo>

    suspend fun fetchBoundDeviceList(): Result<BoundDeviceList>

    /**
     * 获取产品详情
     */
    suspend fun fetchDeviceProfile(
        deviceId: String,
    ): Result<DeviceProfile>

    /**
     * 设置设备信息
     */
    suspend fun registerDevice(
        mac: String,
        productKey: String,
        isReset: Boolean?,
        passcode: String?,
        gwDid: String?,
    ): Result<UnPackRegisterDeviceRes>

    /**
     * MP 获取设备配置信息
     */
    suspend fun fetchDeviceRegistrationInfo(
        ssid: String,
        password: String,
        productKey: String,
        sn: Int?,
        bindCode: String?,
    ): Result<List<DeviceRegistrationInfo>>

    // V5 上云但无 SN
    suspend fun fetchAllDeviceRegistrationInfo(
        ssid: String, password: String
    ): Result<List<DeviceRegistrationInfo>>

    /**
     * 获取蓝牙模组qingke配置信息
     */
    suspend fun fetchQingKeConfigInfo(
        visitorId: String,
        productId: String,
        mac: String,
    ): Result<NetworkFetchQingKeConfigInfo>

    suspend fun getBleKey(
        mac: String,
        productKey: String,
    ): Result<BleKeyRes>

    /**
     * The configuration comes back as a raw String, and parsing it is left to the caller.
     */
    suspend fun fetchDataPointConfig(productKey: String): Result<String>

    suspend fun fetchDeviceVersionInfo(
        mac: String,
        productKey: String,
    ): Result<NetworkDeviceVersionInfoRes>

    /**
     * The firmware type, together with the hardware and software version strings, describes the
     * firmware the device currently runs.
     */
    suspend fun checkDeviceVersion(
        did: String,
        type: GizOTAFirmwareType,
        hardVersion: String,
        softVersion: String,
    ): Result<CheckUpdateResultInfo>

    /**
     * The timer calls are keyed by sno. Create and edit send a full GizDeviceLocalTimerParams
     * along with productKey, while delete needs only the entry's Int id.
     */
    suspend fun queryTimer(
        sno: String,
        productKey: String,
    ): Result<List<GizDeviceLocalTimerItem>>

    suspend fun createTimer(
        sno: String,
        productKey: String,
        data: GizDeviceLocalTimerParams,
    ): Result<Unit>

    suspend fun deleteTimer(
        sno: String,
        id: Int,
    ): Result<Unit>

    suspend fun editTimer(
        sno: String,
        productKey: String,
        data: GizDeviceLocalTimerParams,
    ): Result<Unit>

    companion object {
        // Starts on the default host. updateServerInfo changes this same object and never
        // reassigns it, so every reference returned by getInstance keeps working after a server
        // change.
        private var openApiDataSourceImpl: OpenApiDataSource = RetrofitOpenApiDataSource(
            serverInfoStruct = ServerInfoStruct(openAPIInfo = "api.cloudhost.example")
        )

        // @Synchronized on a companion member locks the companion object, so reading the reference
        // and forwarding a server update never overlap.
        @Synchronized
        fun getInstance(): OpenApiDataSource = openApiDataSourceImpl

        // The cast always holds, because the private field is assigned only once, at its
        // declaration, to a RetrofitOpenApiDataSource.
        @Synchronized
        fun updateServerInfo(serverInfo: ServerInfoStruct) {
            (openApiDataSourceImpl as RetrofitOpenApiDataSource).updateServerInfo(serverInfo)
        }
    }
}
