package com.gizwits.smart.sdk.core.network.retrofit.interceptor

import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.sdk.log.GizLog
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer

/**
 * Adds the application headers to every request and logs each request and response body at info
 * level.
 */
class OpenApiInterceptor : Interceptor {

    private companion object {
        private const val APPLICATION_ID_HEADER_NAME = "X-Gizwits-Application-Id"

        private const val APPLICATION_AUTH_NAME = "X-Gizwits-Application-Auth"
    }

    fun responseBodyToString(responseBody: ResponseBody?): String {
        if (responseBody == null) return ""

        // Read from a clone of the buffer so the body stays readable for the caller
        val source = responseBody.source()
        // Buffers the entire body first, so the clone holds all of it rather than only what was
        // already read.
        source.request(Long.MAX_VALUE)
        return source.buffer.clone().readUtf8()
    }

    fun requestBodyToString(requestBody: RequestBody?): String {
        if (requestBody == null) return ""
        val buffer = Buffer()
        try {
            requestBody.writeTo(buffer)
            return buffer.readUtf8()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return ""
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val nativeRequestBuilder = chain.request().newBuilder()
        if (GizSDKManager.isRegistered) {
            val configuration: GizConfiguration = GizSDKManager.configuration
            val appId = configuration.appID
            val appSecret = configuration.appSecret

            nativeRequestBuilder.addHeader(APPLICATION_ID_HEADER_NAME, appId)
            // The auth value is the lowercase hex MD5 of the app ID followed directly by the
            // secret, with no separator.
            nativeRequestBuilder.addHeader(APPLICATION_AUTH_NAME, md5("$appId$appSecret"))
        }
        val request = nativeRequestBuilder.build()

        GizLog.logger.i("fetch Request: ${request.method} ${request.url} Body: ${requestBodyToString(request.body)}")

        val response = chain.proceed(request)

        GizLog.logger.i(
            "fetch Response: " +
                    "code:${response.code} " +
                    "message:${response.message} " +
                    "Body: ${responseBodyToString(response.body)}"
        )

        return response
    }

    private fun md5(input: String): String {
        return MessageDigest.getInstance("MD5")
            .digest(input.toByteArray())
            .let { BigInteger(1, it).toString(16).padStart(32, '0') }
    }
}
