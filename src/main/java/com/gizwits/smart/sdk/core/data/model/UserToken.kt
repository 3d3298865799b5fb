/*
 * Pairs a token string with its user ID, and the expiry date may be null.
 */
package com.gizwits.smart.sdk.core.data.model

import java.util.Date

data class UserToken(
    val token: String,
    val userId: String,
    val expiredAt: Date?
)
