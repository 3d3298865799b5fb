/*
 * Declares the suspending cloud API the SDK uses, and every call returns a Result. It covers
 * account login, registration and destruction, device binding and registration, device profile and
 * firmware queries, and BLE key lookup. Callers get the one shared implementation through the
 * companion's instance property, which starts as a RetrofitOpenApiDataSource aimed at a default
 * host. updateServerInfo changes that same object in place, so a reference obtained earlier also
 * uses the new server. Both companion accessors lock on the companion object.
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
import com.gizwits.smart.sdk.core.network.model.NetworkDeviceVersionInfoRes
import com.gizwits.smart.sdk.core.network.model.NetworkFetchQingKeConfigInfo
import com.gizwits.smart.sdk.core.network.retrofit.RetrofitOpenApiDataSource
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType

interface OpenApiDataSource {

    suspend fun loginWithAccount(username: String, password: String): Result<UserToken>

    suspend fun loginByAnonymous(phoneID: String): Result<UserToken>

    suspend fun sendEmailLoginVerifyCode(email: String, lang: String?): Result<Unit>

    suspend fun loginWithEmail(email: String, code: String): Result<UserToken>

    suspend fun sendMobileLoginVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String?,
    ): Result<Unit>

    suspend fun loginWithMobile(phoneCode: String, phone: String, code: String): Result<UserToken>

    suspend fun registerWithAccount(username: String, password: String): Result<Unit>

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

    /**
     * Destruction follows the same shape as login and registration: a send call with optional
     * lang, then an action that takes the same phone or email plus the code.
     */
    suspend fun sendMobileDestroyVerifyCode(phoneCode: String, phone: String, lang: String?): Result<Unit>

    suspend fun destroyWithPhone(phoneCode: String, phone: String, code: String): Result<Unit>

    suspend fun sendEmailDestroyVerifyCode(email: String, lang: String?): Result<Unit>

    suspend fun destroyWithEmail(email: String, code: String): Result<Unit>

    /**
     * bindDevice identifies the device by id and passcode and returns BoundDevicesInfo, while
     * bindDeviceWithMac uses MAC plus product key and returns a different type, BindDeviceInfo.
     */
    suspend fun bindDevice(deviceId: String, passcode: String): Result<BoundDevicesInfo>

    suspend fun bindDeviceWithMac(
        mac: String,
        productKey: String,
        devAlias: String?,
        remark: String?,
    ): Result<BindDeviceInfo>

    suspend fun updateDeviceInfo(
        did: String,
        devAlias: String?,
        remark: String?,
    ): Result<Unit>

    suspend fun registerDevice(
        mac: String,
        productKey: String,
        isReset: Boolean?,
        passcode: String?,
        gwDid: String?,
    ): Result<Unit>

    suspend fun unbindDevice(deviceId: String): Result<UnboundDevicesInfo>

    suspend fun logout(): Result<Unit>

    suspend fun fetchUserInfo(): Result<UserInfo>

    suspend fun fetchBoundDeviceList(): Result<BoundDeviceList>

    suspend fun fetchDataPointConfig(productKey: String): Result<String>

    suspend fun fetchDeviceProfile(deviceId: String): Result<DeviceProfile>

    suspend fun fetchDeviceVersionInfo(
        mac: String,
        productKey: String,
    ): Result<NetworkDeviceVersionInfoRes>

    suspend fun checkDeviceVersion(
        did: String,
        type: GizOTAFirmwareType,
        hardVersion: String,
        softVersion: String
    ): Result<CheckUpdateResultInfo>

    /**
     * One call can yield several registration entries, since the result is a list.
     */
    suspend fun fetchDeviceRegistrationInfo(
        ssid: String,
        password: String,
        productKey: String,
        sn: Int,
        bindCode: String?
    ): Result<List<DeviceRegistrationInfo>>

    suspend fun fetchQingKeConfigInfo(
        visitorId: String,
        productId: String,
        mac: String
    ): Result<NetworkFetchQingKeConfigInfo>

    suspend fun getBleKey(mac: String, productKey: String): Result<BleKeyRes>

    companion object {

        // Only this initializer assigns the field. Nothing in the companion reassigns it, so
        // instance always returns this one object.
        private var openApiDataSourceImpl: OpenApiDataSource =
            RetrofitOpenApiDataSource(ServerInfoStruct("api.iot-cloud.example"))

        // The cast holds because the field only ever holds a RetrofitOpenApiDataSource. The lock
        // keeps this switch from overlapping a concurrent read of instance.
        @Synchronized
        fun updateServerInfo(serverInfo: ServerInfoStruct) {
            (openApiDataSourceImpl as RetrofitOpenApiDataSource).updateServerInfo(serverInfo)
        }

        // Returns the shared object itself, not a snapshot, so requests made after
        // updateServerInfo go to the server set last.
        val instance: OpenApiDataSource
            @Synchronized
            get() {
                return openApiDataSourceImpl
            }
    }
}
