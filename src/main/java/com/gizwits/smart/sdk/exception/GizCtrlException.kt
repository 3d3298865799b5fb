/*
 * Control-path exceptions: a GizException subclass and shared instances, each carrying its name as
 * message and a fixed code.
 */
package com.gizwits.smart.sdk.exception

open class GizCtrlException(errorMessage: String, errorCode: Int, cause: Throwable? = null) :
    GizException(errorMessage, errorCode, cause) {

    companion object {
        /**
         * Compiles to a static field of the class, where Java serialization looks for it.
         */
        private const val serialVersionUID = -20041L

        /**
         * Each is one shared object whose stack trace is recorded when the companion initializes,
         * not where it is thrown.
         */
        val GIZ_SDK_REQUEST_TIMEOUT = GizCtrlException("GIZ_SDK_REQUEST_TIMEOUT", 8308)

        val UNKNOWN_DECODE_EXCEPTION = GizCtrlException("UNKNOWN_DECODE_EXCEPTION", 8012)

        val GIZ_SDK_DEVICE_NOT_READY = GizCtrlException("GIZ_SDK_DEVICE_NOT_READY", 8031)

        val GIZ_SDK_DEVICE_NOT_SUBSCRIBED = GizCtrlException("GIZ_SDK_DEVICE_NOT_SUBSCRIBED", 8029)

        val GIZ_SDK_DEVICE_CONTROL_FAILED = GizCtrlException("GIZ_SDK_DEVICE_CONTROL_FAILED", 8033)

        val GIZ_SDK_DEVICE_CONTROL_WITH_INVALID_COMMAND =
            GizCtrlException("GIZ_SDK_DEVICE_CONTROL_WITH_INVALID_COMMAND", 8034)

        val GIZ_MQTT_SUBSCRIBE_NO_SESSION = GizCtrlException("GIZ_MQTT_SUBSCRIBE_NO_SESSION", 8150)

        val GIZ_SDK_BLE_CANNOT_FIND_DEVICE_SERVER_OR_CHARACTERISTICS =
            GizCtrlException("GIZ_SDK_BLE_CANNOT_FIND_DEVICE_SERVER_OR_CHARACTERISTICS", 8285)
    }
}
