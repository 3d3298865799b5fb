package com.gizwits.smart.sdk

import com.gizwits.smart.sdk.core.data.model.UserState
import com.gizwits.smart.sdk.core.data.model.UserToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * 用户相关 API
 */
interface GizUserManager {

    /**
     * 匿名登录
     * @return [Result]
     */
    suspend fun loginByAnonymous(): Result<Unit>

    /**
     * 用户名登录
     * @param username String 用户名可以是用户的唯一识别码，比如手机号、Email、自制编号等
     * @param password String
     * @return [Result]
     */
    suspend fun loginWithAccount(username: String, password: String): Result<Unit>

    /**
     * 手机短信验证码登录 - 发送验证码
     * @param phoneCode String
     * @param phone String
     * @return [Result]
     */
    suspend fun sendMobileLoginVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String? = null
    ): Result<Unit>

    /**
     * 手机短信验证码登录 - 效验验证码
     * @param phoneCode String
     * @param phone String
     * @param code String
     * @return [Result]
     */
    suspend fun loginWithMobile(phoneCode: String, phone: String, code: String): Result<Unit>

    /**
     * Email 验证码登录 - 发送验证码
     * @param email String
     * @return [Result]
     */
    suspend fun sendEmailLoginVerifyCode(
        email: String,
        lang: String? = null
    ): Result<Unit>

    /**
     * Email 验证码登录 - 效验验证码
     * @param email String
     * @param code String
     * @return [Result]
     */
    suspend fun loginWithEmail(email: String, code: String): Result<Unit>

    /**
     * 用户名注册
     * @param username String 用户名可以是用户的唯一识别码，比如手机号、Email、自制编号等
     * @param password String
     * @return [Result]
     */
    suspend fun registerWithAccount(username: String, password: String): Result<Unit>

    /**
     * 手机注册
     * @param phoneCode String
     * @param phone String
     * @param password String
     * @param code String
     * @return [Result]
     */
    suspend fun registerWithPhone(
        phoneCode: String,
        phone: String,
        password: String,
        code: String
    ): Result<Unit>

    /**
     * 获取使用手机注册时所用的验证码
     * @param phoneCode String
     * @param phone String
     * @return [Result]
     */
    suspend fun sendMobileRegisterVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String? = null
    ): Result<Unit>

    /**
     * Email 注册
     * @param email String
     * @param password String
     * @param code String
     * @return [Result]
     */
    suspend fun registerWithEmail(email: String, password: String, code: String): Result<Unit>

    /**
     * 获取使用 Email 注册时所用的验证码
     * @param email String
     * @return [Result]
     */
    suspend fun sendEmailRegisterVerifyCode(
        email: String,
        lang: String? = null
    ): Result<Unit>

    /**
     * 忘记密码 - 发送 Email 验证码
     * @param email String
     * @return [Result]
     */
    suspend fun sendEmailForgotPasswordVerifyCode(email: String, lang: String? = null): Result<Unit>

    /**
     * 忘记密码 - 发送手机验证码
     * @param phoneCode String
     * @param phone String
     * @return [Result]
     */
    suspend fun sendMobileForgotPasswordVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String? = null
    ): Result<Unit>

    /**
     * 忘记密码 - 手机验证码重置密码
     * @return [Result]
     */
    suspend fun forgotWithMobile(phoneCode: String, phone: String, code: String, password: String): Result<Unit>

    /**
     * 忘记密码 - Email 验证码重置密码
     * @return [Result]
     */
    suspend fun forgotWithEmail(email: String, code: String, password: String): Result<Unit>

    /**
     * 使用旧密码修改密码
     * @return [Result]
     */
    suspend fun changePasswordWithOldPassword(oldPassword: String, newPassword: String): Result<Unit>

    /**
     * 销毁当前登录的帐号
     * @return [Result]
     */
    suspend fun destroyAccount(): Result<Unit>

    /**
     * 手机销毁帐号
     * @param phoneCode String 手机号区号，如 86
     * @param phone String 手机号
     * @param code String
     * @return [Result]
     */
    suspend fun destroyWithPhone(
        phoneCode: String,
        phone: String,
        code: String
    ): Result<Unit>

    /**
     * 获取手机销毁帐号验证码
     * @param phoneCode String 手机号区号，如 86
     * @param phone String 手机号
     * @param lang String? 语言
     * @return [Result]
     */
    suspend fun sendMobileDestroyVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String? = null
    ): Result<Unit>

    /**
     * Email 销毁帐号 - 效验验证码
     * @param email String
     * @param code String
     * @return [Result]
     */
    suspend fun destroyWithEmail(email: String, code: String): Result<Unit>

    /**
     * 获取 Email 销毁帐号验证码
     * @param email String
     * @param lang String? 语言
     * @return [Result]
     */
    suspend fun sendEmailDestroyVerifyCode(
        email: String,
        lang: String? = null
    ): Result<Unit>

    /**
     * 绑定设备到账户
     * @param mac String 设备的 MAC 地址
     * @param productKey String 设备对应的 ProductKey
     * @param devAlias String? 设备别名
     * @param remark String? 设备备注
     * @return [Result]
     */
    suspend fun bindDevice(
        mac: String,
        productKey: String,
        devAlias: String?,
        remark: String?
    ): Result<Unit>

    /**
     * 更新设备信息
     * @param did String 需要更新的设备 did
     * @param devAlias String? 设备别名
     * @param remark String? 设备备注
     * @return [Result]
     */
    suspend fun updateDeviceInfo(
        did: String,
        devAlias: String?,
        remark: String?
    ): Result<Unit>

    /**
     * 设备验证码绑定
     * @param deviceId String 设备 id
     * @param passcode String 设备验证码
     * @return [Result]
     */
    suspend fun bindDeviceWithPasscode(
        deviceId: String,
        passcode: String
    ): Result<Unit>

    /**
     * 取消绑定
     * @param deviceId String
     * @return [Result]
     */
    suspend fun unbindDevice(deviceId: String): Result<Unit>

    /**
     * 登出登录
     * @return [Result]
     */
    suspend fun logout(): Result<Unit>

    /**
     * 当前的储存的用户信息
     */
    fun getAuthorizeData(): UserToken?

    /**
     * 强制更新用户令牌数据
     * @param data UserToken
     */
    fun updateAuthorizeData(data: UserToken)

    /**
     * 订阅用户登录状态
     * @return Flow<UserState>
     */
    fun subscribeUserState(): Flow<UserState>

    /**
     * 订阅用户令牌数据
     */
    val userTokenStream: StateFlow<UserToken?>
}
