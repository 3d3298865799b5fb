/*
 * Carries a user account record parsed from JSON by Gson, renaming keys such as uid and lang to
 * fuller Kotlin property names.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

/**
 * userId is the only non-nullable String, and isAnonymous is the only field with a default value.
 */
data class NetworkUserInfo(
    @SerializedName("uid") val userId: String,
    @SerializedName("is_anonymous") val isAnonymous: Boolean = false,
    @SerializedName("username") val username: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("phone") val phone: String?,
    @SerializedName("gender") val gender: String?,
    @SerializedName("birthday") val birthday: String?,
    @SerializedName("address") val address: String?,
    @SerializedName("lang") val language: String?,
    @SerializedName("remark") val remark: String?
)
