/*
 * User-side GizException subclass; its one shared instance, GIZ_SDK_OTHERWISE, has message "other
 * error" and code 8100.
 */
package com.gizwits.smart.sdk.exception

class GizUserException(errorMessage: String, errorCode: Int, cause: Throwable? = null) :
    GizException(errorMessage, errorCode, cause) {

    companion object {
        private const val serialVersionUID = -20061L

        val GIZ_SDK_OTHERWISE = GizUserException("other error", 8100)
    }
}
