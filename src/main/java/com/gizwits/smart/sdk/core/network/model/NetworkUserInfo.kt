/*
 * Maps a Gson-parsed user record onto the data-layer UserInfo type. The network model maps JSON
 * keys such as uid, username and lang to Kotlin property names. The extension then copies each
 * field across one to one, with no conversion. Only userId is non-null, and isAnonymous has a
 * Kotlin default of false.
 */
package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.UserInfo
import com.google.gson.annotations.SerializedName

/**
 * User Info Network Model.
 *
 * HINT: data 修饰符等价于在标准的 Model 类中实现 toString、equals 和 hashCode，可以通过 copy 返回副本
 *
 */
data class NetworkUserInfo(

        @SerializedName("uid")
        val userId: String,

        @SerializedName("is_anonymous")
        val isAnonymous: Boolean = false,

        @SerializedName("username")
        val username: String?,

        @SerializedName("name")
        val name: String?,

        @SerializedName("email")
        val email: String?,

        @SerializedName("phone")
        val phone: String?,

        @SerializedName("gender")
        val gender: String?,

        @SerializedName("birthday")
        val birthday: String?,

        @SerializedName("address")
        val address: String?,

        @SerializedName("lang")
        val language: String?,

        @SerializedName("remark")
        val remark: String?
)

/**
 * Network UserInfo Model Wrapper.
 *
 * */
fun NetworkUserInfo.asUserInfo(): UserInfo {
    /**
     * Field-for-field copy in which nulls pass through unchanged and username becomes userName, so
     * renaming a property on either side means editing this call.
     */
    return UserInfo(
            userId = this.userId,
            isAnonymous = this.isAnonymous,
            userName = this.username,
            name = this.name,
            email = this.email,
            phone = this.phone,
            gender = this.gender,
            birthday = this.birthday,
            address = this.address,
            language = this.language,
            remark = this.remark
    )
}
