/*
 * Holds an email, a password and a code, which Gson writes under the keys email, password and
 * code.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

internal data class NetworkRequestForgotWithEmailParams(
    @SerializedName("email")
    val email: String,

    @SerializedName("password")
    val password: String,

    @SerializedName("code")
    val code: String
)
