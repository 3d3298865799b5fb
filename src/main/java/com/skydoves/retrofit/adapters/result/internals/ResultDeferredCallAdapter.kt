/*
 * Wraps a Retrofit call in an async coroutine of the given scope. The request starts when adapt
 * returns its Deferred, not when the caller awaits it, and toResult turns the response into a
 * Result.
 */
package com.skydoves.retrofit.adapters.result.internals

import java.lang.reflect.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.awaitResponse

/**
 * Adapts a [Call] of [resultType] into a [Deferred] of [Result] started in [coroutineScope].
 */
internal class ResultDeferredCallAdapter<R>(
  private val resultType: Type,
  private val paramType: Type,
  private val coroutineScope: CoroutineScope
) : CallAdapter<R, Deferred<Result<R>>> {

  override fun responseType(): Type = resultType

  override fun adapt(call: Call<R>): Deferred<Result<R>> = coroutineScope.async {
    try {
      toResult(call.awaitResponse(), call, paramType)
    } catch (e: Exception) {
      // Any exception thrown by awaitResponse or toResult becomes a failed Result, so awaiting the
      // Deferred gives a Result instead of throwing for these errors.
      Result.failure(e)
    }
  }
}
