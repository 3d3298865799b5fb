/*
 * Parse-side GizException subclass with shared instances such as GIZ_SDK_JSON_PARSE_FAILED (8010);
 * each instance keeps the stack trace from its creation, not from where it is thrown.
 */
package com.gizwits.smart.sdk.exception

class GizParseException(errorMessage: String, errorCode: Int, cause: Throwable? = null) :
    GizException(errorMessage, errorCode, cause) {

    companion object {
        private const val serialVersionUID = -20021L

        val GIZ_SDK_JSON_UNFORMAT_FAILED = GizParseException("GIZ_SDK_JSON_UNFORMAT_FAILED", 8009)

        val GIZ_SDK_JSON_PARSE_FAILED = GizParseException("GIZ_SDK_JSON_PARSE_FAILED", 8010)

        val GIZ_SDK_UNFIND_PRODUCT_CONFIG_FILE =
            GizParseException("GIZ_SDK_UNFIND_PRODUCT_CONFIG_FILE", 8014)
    }
}
