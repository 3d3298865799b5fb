package com.gizwits.smart.sdk.Sentry

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The crash report endpoint, relative to the ".../api/" base URL built in [sendSentryError].
 */
interface ApiService {
    @POST("store/")
    fun sendError(@Body errorData: ErrorData): Call<Any>
}
