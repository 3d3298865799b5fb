/*
 * Sealed set of login states where only Logged carries user info, so an exhaustive when needs no
 * else branch.
 */
package com.gizwits.smart.sdk.core.data.model

sealed interface UserState {
    object NotLoggedIn : UserState
    object LoggingIn : UserState
    data class Logged(val userInfo: UserInfo) : UserState
}
