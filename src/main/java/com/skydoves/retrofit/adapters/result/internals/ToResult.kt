package com.skydoves.retrofit.adapters.result.internals

import com.gizwits.smart.sdk.core.network.retrofit.interceptor.parseOpenApiResponseCode
import com.gizwits.smart.sdk.exception.GizOpenApiException
import com.google.gson.JsonParser
import java.lang.reflect.Type
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Response

/**
 * Turns a [response] into a [Result]: a 2xx body is a success (an empty body only for Unit), and
 * an error answer becomes a [GizOpenApiException] carrying the server's code and message.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> toResult(response: Response<T>, call: Call<T>, paramType: Type): Result<T> {
  if (response.isSuccessful) {
    val body = response.body()
    return when {
      body != null -> Result.success(body)
      paramType == Unit::class.java -> Result.success(Unit as T)
      else -> Result.failure(HttpException(response))
    }
  }
  val error = runCatching { JsonParser.parseString(response.errorBody()?.string()).asJsonObject }.getOrNull()
  val code = runCatching {
    parseOpenApiResponseCode(error?.get("code")?.asString, error?.get("error_code")?.asString)
  }.getOrNull() ?: response.code()
  val message = runCatching { error?.get("error_message")?.asString }.getOrNull() ?: response.message()
  return Result.failure(GizOpenApiException(message, code, HttpException(response)))
}
