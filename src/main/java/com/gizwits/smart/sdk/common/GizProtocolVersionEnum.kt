/*
 * Maps eight-digit version strings and plain integers onto the two supported protocol versions.
 */
package com.gizwits.smart.sdk.common

enum class GizProtocolVersionEnum(val value: String) {
    V2("00000002"),
    V5("00000005");

    companion object {
        fun fromString(value: String): GizProtocolVersionEnum {
            // An unmatched string, including an empty one, yields V5.
            return values().find { it.value == value } ?: V5
        }

        fun fromInt(value: Int): GizProtocolVersionEnum {
            // Any value other than 5, such as 0 or 3, yields V2.
            return if (value == 5) V5 else V2
        }
    }
}
