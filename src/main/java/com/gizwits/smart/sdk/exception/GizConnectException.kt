/*
 * Defines connection errors, including Bluetooth scan, permission and UUID cases, as predefined
 * companion instances. Each pairs a message with a numeric code passed to GizException and leaves
 * the cause null. Every message here repeats its constant's name. The class is open, so it can be
 * subclassed.
 */
package com.gizwits.smart.sdk.exception

open class GizConnectException(errorMessage: String, errorCode: Int, cause: Throwable? = null) :
    GizException(errorMessage, errorCode, cause) {

    companion object {
        /**
         * A fixed serialVersionUID keeps the serialized form compatible as long as the class shape
         * stays the same.
         */
        private const val serialVersionUID = -1827L

        val GIZ_SDK_CONNECTION_REFUSED = GizConnectException("GIZ_SDK_CONNECTION_REFUSED", 8045)

        val GIZ_SDK_CONNECTING = GizConnectException("GIZ_SDK_CONNECTING", 8091)

        val GIZ_SDK_DEVICE_NOT_READY = GizConnectException("GIZ_SDK_DEVICE_NOT_READY", 8031)

        val GIZ_SDK_DISCONNECT_FAILED = GizConnectException("GIZ_SDK_DISCONNECT_FAILED", 8403)

        val GIZ_SDK_BLE_PARAM_UUID_INFO_REQUIRED =
            GizConnectException("GIZ_SDK_BLE_PARAM_UUID_INFO_REQUIRED", 8282)

        val GIZ_SDK_BLE_NO_PERMISSION = GizConnectException("GIZ_SDK_BLE_NO_PERMISSION", 8283)

        val GIZ_SDK_BLE_SCAN_FAILED = GizConnectException("GIZ_SDK_BLE_SCAN_FAILED", 8284)

        val GIZ_SDK_SEND_COMMAND_TIME_OUT = GizConnectException("GIZ_SDK_SEND_COMMAND_TIME_OUT", 8092)

        val GIZ_SDK_MODULE_DISCONNECTED = GizConnectException("GIZ_SDK_MODULE_DISCONNECTED", 8093)

    }
}
