/*
 * Intercepts each OkHttp call. When GizSDKManager reports registration, it adds the app id and an
 * MD5 of the app id plus secret as headers. With request encryption on, it passes the original
 * request to signAndEncrypt and keeps the secret in a local. The response body is then run through
 * OpenApiSecurity.decryptOrOriginal only when that local is set. No state is shared between calls:
 * the secret, timestamp and nonce all live inside one intercept run.
 */
package com.gizwits.smart.sdk.core.network.retrofit.interceptor

import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.sdk.log.GizLog
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

/**
 * Adds the application headers to every request and logs each request and response at info level,
 * without their bodies. With request encryption enabled, each request is also signed and its answer
 * decrypted.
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
        // Buffers the whole body before cloning, so the clone holds all of it and not only the
        // bytes already read.
        source.request(Long.MAX_VALUE)
        return source.buffer.clone().readUtf8()
    }

    fun requestBodyToString(requestBody: RequestBody?): String {
        // Returns an empty string for a null body or when writing it into the fresh Buffer throws
        // IOException. Otherwise the body is decoded as UTF-8.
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
        // Stays null unless encryption is enabled; that nullness alone decides later whether the
        // response is decrypted.
        var encryptionSecret: String? = null
        if (GizSDKManager.isRegistered) {
            val configuration: GizConfiguration = GizSDKManager.configuration
            val appId = configuration.appID
            val appSecret = configuration.appSecret

            nativeRequestBuilder.addHeader(APPLICATION_ID_HEADER_NAME, appId)
            // The auth value is the 32-character lowercase hex MD5 of appId immediately followed
            // by appSecret, with no separator.
            nativeRequestBuilder.addHeader(APPLICATION_AUTH_NAME, md5("$appId$appSecret"))
            if (configuration.enableRequestEncryption) {
                encryptionSecret = appSecret
                // Passes chain.request(), not the builder, so signing sees the request as it
                // arrived, without the two headers just added.
                signAndEncrypt(chain.request(), nativeRequestBuilder, appId, appSecret)
            }
        }
        val request = nativeRequestBuilder.build()

        GizLog.logger.i("fetch Request: ${request.method} ${request.url}")

        val response = chain.proceed(request)

        GizLog.logger.i(
            "fetch Response: " +
                    "code:${response.code} " +
                    "message:${response.message}"
        )

        // Returns the response untouched without encryption or without a body. Otherwise
        // body.string() reads and closes the original body, and a new body with the same content
        // type replaces it.
        val secret = encryptionSecret ?: return response
        val body = response.body ?: return response
        return response.newBuilder()
            .body(OpenApiSecurity.decryptOrOriginal(body.string(), secret).toResponseBody(body.contentType()))
            .build()
    }

    /**
     * Adds the anti-replay headers and encrypts a JSON body. Any other body is sent as it is, signed
     * without a Content-MD5.
     */
    private fun signAndEncrypt(request: Request, builder: Request.Builder, appId: String, appSecret: String) {
        val body = request.body
        // Only a body whose media subtype is exactly json is read as plaintext. For example,
        // application/json qualifies, while text/plain or a request with no body gives null.
        val plaintextBody = body?.takeIf { it.contentType()?.subtype == "json" }?.let { requestBodyToString(it) }
        OpenApiSecurity.createAntireplayHeaders(
            method = request.method,
            plaintextBody = plaintextBody,
            contentType = body?.contentType()?.toString() ?: "",
            accept = request.header("Accept") ?: "",
            date = request.header("Date") ?: "",
            pathAndParameters = request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: ""),
            timestamp = System.currentTimeMillis(),
            nonce = UUID.randomUUID().toString(),
            appId = appId,
            appSecret = appSecret,
        ).forEach { (name, value) -> builder.addHeader(name, value) }
        // Replaces the body only when JSON plaintext was read, keeping the original method and
        // content type.
        plaintextBody?.let {
            builder.method(request.method, OpenApiSecurity.encrypt(it, appSecret).toRequestBody(body?.contentType()))
        }
    }

    private fun md5(input: String): String {
        // Signum 1 keeps the digest positive, and padStart restores leading zeros that
        // toString(16) drops. For example, a digest starting with byte 0x0a yields "0a…", not
        // "a…".
        return MessageDigest.getInstance("MD5")
            .digest(input.toByteArray())
            .let { BigInteger(1, it).toString(16).padStart(32, '0') }
    }
}
