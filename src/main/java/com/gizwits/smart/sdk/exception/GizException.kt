/*
 * Base SDK exception that adds a numeric errorCode to the message and cause; the companion holds
 * shared instances, each with its name as message and a fixed code.
 */
package com.gizwits.smart.sdk.exception

open class GizException(errorMessage: String, val errorCode: Int, cause: Throwable? = null) :
    Exception(errorMessage, cause) {

    companion object {
        private const val serialVersionUID = -10001L

        val SDK_NOT_REGISTERED = GizException("SDK_NOT_REGISTERED", 8316)

        val GIZ_SDK_PARAM_INVALID = GizException("GIZ_SDK_PARAM_INVALID", 8002)

        val GIZ_SDK_DEVICE_NOT_BOUND = GizException("GIZ_SDK_DEVICE_NOT_BOUND", 8026)

        val GIZ_SITE_PRODUCTKEY_INVALID = GizException("GIZ_SITE_PRODUCTKEY_INVALID", 10003)
    }
}
