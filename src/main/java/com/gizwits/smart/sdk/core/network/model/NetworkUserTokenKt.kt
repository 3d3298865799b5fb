/*
 * Converts a network login token into the UserToken model used outside the network layer.
 */
package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.UserToken

import java.util.Date

fun NetworkUserToken.asUserToken(): UserToken {
    // The seconds are widened with toLong before being multiplied by 1000, so 2000000000 seconds
    // gives 2000000000000 milliseconds without Int overflow.
    return UserToken(
        token,
        userId,
        Date(expiredAt.toLong() * 1000L)
    )
}
