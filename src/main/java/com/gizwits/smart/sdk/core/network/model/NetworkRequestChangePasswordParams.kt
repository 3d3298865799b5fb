/*
 * Holds the new and old passwords, which Gson writes under the camelCase keys newPassword and
 * oldPassword.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

internal data class NetworkRequestChangePasswordParams(
    @SerializedName("newPassword")
    val newPassword: String,

    @SerializedName("oldPassword")
    val oldPassword: String
)
