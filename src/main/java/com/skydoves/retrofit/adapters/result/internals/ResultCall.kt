package com.skydoves.retrofit.adapters.result.internals

import java.lang.reflect.Type

import kotlin.Result

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okhttp3.Request

import okio.Timeout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.awaitResponse

/**
 * A [Call] adapter which wraps the response of [proxy] into a [Result] and delivers
 * any exception as a failed [Result] instead of throwing it.
 *
 * @property proxy : A Call implementation that sends a request and returns a response.
 * @property paramType : A type which handled by retrofit to deserialize response body
 * @property coroutineScope : The scope the calls are run in.
 */
class ResultCall<T>(
  private val proxy: Call<T>,
  private val paramType: Type,
  private val coroutineScope: CoroutineScope
) : Call<Result<T>> {

  override fun enqueue(callback: Callback<Result<T>>) {
    // Runs the call on the IO dispatcher inside the given scope, so cancelling that scope also
    // stops pending calls.
    coroutineScope.launch(Dispatchers.IO) {
      try {
        val response = proxy.awaitResponse()
        val result = toResult(response, proxy, paramType)

        callback.onResponse(this@ResultCall, Response.success(result))
      } catch (e: Exception) {
        val error = Result.failure<T>(e)

        callback.onResponse(this@ResultCall, Response.success(error))
      }
    }
  }

  /**
   * Blocks the calling thread. Exceptions from proxy.execute reach the caller instead of becoming
   * a failed Result.
   */
  override fun execute(): Response<Result<T>> =
    runBlocking(coroutineScope.coroutineContext) {
      val response = proxy.execute()
      val result = toResult(response, proxy, paramType)

      Response.success(result)
    }

  /**
   * Clones the proxy so the copy can be sent again. The type and scope are shared.
   */
  override fun clone(): Call<Result<T>> = ResultCall(proxy.clone(), paramType, coroutineScope)

  override fun request(): Request = proxy.request()

  override fun timeout(): Timeout = proxy.timeout()

  override fun isExecuted(): Boolean = proxy.isExecuted

  override fun isCanceled(): Boolean = proxy.isCanceled

  override fun cancel() {
    proxy.cancel()
  }
}
