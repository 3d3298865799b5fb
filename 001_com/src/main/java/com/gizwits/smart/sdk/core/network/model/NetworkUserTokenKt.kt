/*
 * Maps both network token models to UserToken; expiredAt, in epoch seconds, becomes a Date.
 */
package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.UserToken
import java.util.Date

/**
 * expiredAt is in seconds and Date takes milliseconds, so 60 becomes 60000.
 */
internal fun NetworkUserToken.asUserToken() : UserToken {
    // The multiply happens in Long, so large second counts do not overflow Int.
    return UserToken(
        token = token,
        userId = userId,
        expiredTime = Date(expiredAt.toLong() * 1000)
    )
}

internal fun NetworkAepUserToken.asUserToken() : UserToken {
    return UserToken(
        token = token,
        userId = userId,
        expiredTime = Date(expiredAt.toLong() * 1000)
    )
}
