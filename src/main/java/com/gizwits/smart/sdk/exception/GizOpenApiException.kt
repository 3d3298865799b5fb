package com.gizwits.smart.sdk.exception

/**
 * An error answered by the cloud's OpenAPI; [errorCode] is the code the server sent.
 */
class GizOpenApiException(errorMessage: String, errorCode: Int, cause: Throwable? = null) :
    GizException(errorMessage, errorCode, cause) {

    companion object {
        private const val serialVersionUID = -20081L
    }
}
