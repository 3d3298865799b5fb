/*
 * Builds an error event in Sentry's event shape from a Throwable and caller-supplied tags, then
 * posts it asynchronously through Retrofit to the host from the SDK configuration.
 * convertThrowableToStackFrames turns the stack trace into frame maps. sendSentryError nests those
 * frames inside the exception, user, device and tag maps it passes to ErrorData, and then enqueues
 * the request. Everything runs inside runCatching, so a failure while building or sending is
 * swallowed and never reaches the caller.
 */
package com.gizwits.smart.sdk.Sentry

import android.os.Build
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizUserManagerImpl
import com.gizwits.smart.sdk.common.getCountryCode
import com.gizwits.smart.sdk.extend.md5
import java.util.Date
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

private fun convertThrowableToStackFrames(throwable: Throwable): Map<String, Any> {
    // The JVM lists frames innermost call first, and Sentry expects the oldest call first, hence
    // the reversal. Every frame is marked in_app whatever its package.
    val stackFrames = throwable.stackTrace.reversed().map {
        mapOf(
            "in_app" to true,
            "package" to it.className,
            "filename" to it.fileName,
            "function" to it.methodName,
            "vars" to arrayOf<String>(),
            "lineno" to it.lineNumber
        )
    }
    return mapOf("frames" to stackFrames)
}


fun sendSentryError(err: Throwable, extra: Map<String, String>) {
    // Any exception, such as from reading configuration or building Retrofit, is caught here and
    // its result ignored, so reporting cannot crash the caller.
    runCatching {
        val countryCode = getCountryCode()
        val sdkVersion = "0.5.8-partner"
        val sdkBleVersion = "0.5.8-partner"
        val sdkLanVersion = "0.5.8-partner"
        val sdkMQTTVersion = "0.5.8-partner"
        // An empty id is sent when no user is authorized.
        val uid = GizUserManagerImpl.getAuthorizeData()?.userId ?: ""
        val errType = err.javaClass.simpleName
        val ext = mapOf(
            "message" to err.message,
            "sdk" to sdkVersion,
            "sdkBle" to sdkBleVersion,
            "sdkLan" to sdkLanVersion,
            "sdkMQTT" to sdkMQTTVersion,
        )
        // Marking the mechanism as not handled makes Sentry show the event as unhandled.
        val m =
            mapOf(
                "type" to errType,
                "value" to err.localizedMessage,
                "stacktrace" to convertThrowableToStackFrames(err),
                "mechanism" to mapOf(
                    "type" to "generic",
                    "handled" to false
                )
            )

        val ex = mapOf("values" to listOf(m))
        // The event id is the md5 of the current millisecond, so two reports in the same
        // millisecond share an id. The timestamp is in whole seconds: 1700000000123 ms becomes
        // 1700000000. In ext + extra, caller keys override same-named keys such as "message".
        val errorData = ErrorData(
            ex, "error", md5(Date().time.toString()),
            sdkVersion,
            "java",
            mapOf(
                "name" to "android",
                "version" to "1.0.0"
            ),
            mapOf(
                "id" to uid,
                "ip_address" to "{{auto}}",
                "country_code" to countryCode,
            ),
            Date().time / 1000,
            "production",
            mapOf(
                "device" to mapOf("model" to Build.MODEL),
                "os" to mapOf(
                    "name" to "android",
                    "version" to Build.VERSION.RELEASE
                ),
                "extra" to mapOf<String, Any>()
            ),
            ext + extra
        )

        // A new Retrofit client is built on every report, and its base URL ends in "/" as Retrofit
        // requires.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://${GizSDKManager.configuration.serverInfo?.openAPIInfo}/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val apiService = retrofit.create(ApiService::class.java)
        val call = apiService.sendError(errorData)

        // Retrofit calls onResponse for any HTTP reply, including error statuses, and calls
        // onFailure only for transport or conversion errors. Both just print.
        call.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                println("Upload Sentry success")
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                println("Upload Sentry error")
            }
        })
    }
}
