/*
 * Defines firmware update errors as shared companion instances. Each pairs a message with a
 * numeric code handed to GizException, and the class is open for subclassing. Most codes sit
 * between 8350 and 8364, and most messages repeat their constant's name.
 */
package com.gizwits.smart.sdk.exception

open class GizOTAException(errorMessage: String, errorCode: Int, cause: Throwable? = null) :
    GizException(errorMessage, errorCode, cause) {
    companion object {
        private const val serialVersionUID = -18822L

        val GIZ_SDK_OTA_FIRMWARE_LENGTH_ERROR =
            GizOTAException("GIZ_SDK_OTA_FIRMWARE_LENGTH_ERROR", 8361)

        val GIZ_SDK_OTA_FIRMWARE_CRC32_ERROR =
            GizOTAException("GIZ_SDK_OTA_FIRMWARE_CRC32_ERROR", 8362)

        val GIZ_SDK_OTA_FIRMWARE_DOWNLOAD_FAILED =
            GizOTAException("GIZ_SDK_OTA_FIRMWARE_DOWNLOAD_FAILED", 8353)

        val GIZ_SDK_OTA_FIRMWARE_IS_LATEST =
            GizOTAException("GIZ_SDK_OTA_FIRMWARE_IS_LATEST", 8350)

        val GIZ_SDK_OTA_DEVICE_BUSY_IN_UPGRADE =
            GizOTAException("GIZ_SDK_OTA_DEVICE_BUSY_IN_UPGRADE", 8354)

        val GIZ_SDK_OTA_CANCEL =
            GizOTAException("GIZ_SDK_OTA_CANCEL", 8363)

        /**
         * This is the only entry whose message is not its constant name, and its code 8100 falls
         * outside the 8350–8364 span.
         */
        val GIZ_SDK_OTHERWISE = GizOTAException("other error", 8100)

        /**
         * It has the only five-digit code here and lacks the SDK_OTA prefix the other constants
         * share.
         */
        val GIZ_SITE_PRODUCTKEY_INVALID =
            GizOTAException("GIZ_SITE_PRODUCTKEY_INVALID", 10003)

        val GIZ_SDK_OTA_FIRMWARE_VERSION_TOO_LOW =
            GizOTAException("GIZ_SDK_OTA_FIRMWARE_VERSION_TOO_LOW", 8356)

        val GIZ_SDK_OTA_FIRMWARE_CHECK_FAILED =
            GizOTAException("GIZ_SDK_OTA_FIRMWARE_CHECK_FAILED", 8357)

        val GIZ_SDK_OTA_DEVICE_CANCEL = GizOTAException("GIZ_SDK_OTA_DEVICE_CANCEL", 8364)

    }
}
