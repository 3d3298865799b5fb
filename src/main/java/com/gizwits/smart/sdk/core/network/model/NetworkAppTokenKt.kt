/*
 * Maps the network token into AppToken with a millisecond Date.
 */
package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.AppToken
import java.util.Date

/**
 * 1000L makes the product a Long, so 2000000000 seconds becomes 2000000000000 ms without Int
 * overflow.
 */
fun NetworkAppToken.asAppToken() = AppToken(token, Date(expiredAt * 1000L))
