/*
 * Lists device authentication methods; fromInt maps 1 to ONE_KEY and any other code, 0 included,
 * to ONE_PRODUCT_KEY.
 */
package com.gizwits.smart.sdk.common

/**
 * Desc: 设备鉴权方式
 */
enum class AuthenticationMethodEnum {
    ONE_PRODUCT_KEY,
    ONE_KEY;

    companion object {
        fun fromInt(value: Int): AuthenticationMethodEnum {
            return when (value) {
                0 -> ONE_PRODUCT_KEY
                1 -> ONE_KEY
                else -> ONE_PRODUCT_KEY
            }
        }
    }
}
