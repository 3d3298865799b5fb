/*
 * Maps a user's profile to and from JSON, with "uid" mapped to userId and "lang" mapped to
 * language.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

/**
 * Only userId is a non-null String; the other text fields accept null, and isAnonymous falls back
 * to false when left out in Kotlin.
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
