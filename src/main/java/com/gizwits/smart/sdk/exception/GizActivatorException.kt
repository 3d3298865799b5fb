/*
 * Defines device network configuration errors, each a companion instance pairing a message with a
 * code from 8021 to 8024 that is handed to GizException.
 */
package com.gizwits.smart.sdk.exception

class GizActivatorException(errorMessage: String, errorCode: Int, cause: Throwable? = null) :
    GizException(errorMessage, errorCode, cause) {

    companion object {
        private const val serialVersionUID = -30081L

        /**
         * This is the only entry whose message is a readable sentence rather than the constant's
         * own name.
         */
        val GIZ_SDK_DEVICE_CONFIG_SEND_FAILED =
            GizActivatorException("Failed to request configure network", 8021)

        val GIZ_SDK_DEVICE_CONFIG_TIMEOUT =
            GizActivatorException("GIZ_SDK_DEVICE_CONFIG_TIMEOUT", 8023)

        val GIZ_SDK_DEVICE_CONFIG_IS_RUNNING =
            GizActivatorException("GIZ_SDK_DEVICE_CONFIG_IS_RUNNING", 8022)

        val GIZ_SDK_DEVICE_CONFIG_CANCELLED =
            GizActivatorException("GIZ_SDK_DEVICE_CONFIG_CANCELLED", 8024)

    }
}
