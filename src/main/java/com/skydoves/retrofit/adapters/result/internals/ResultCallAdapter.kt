package com.skydoves.retrofit.adapters.result.internals

import java.lang.reflect.Type
import kotlinx.coroutines.CoroutineScope
import retrofit2.Call
import retrofit2.CallAdapter

/**
 * Adapts a [Call] of [resultType] into a [Call] of [Result] by wrapping it in a [ResultCall].
 */
internal class ResultCallAdapter<R>(
  private val resultType: Type,
  private val paramType: Type,
  private val coroutineScope: CoroutineScope
) : CallAdapter<R, Call<Result<R>>> {

  override fun responseType(): Type = resultType

  override fun adapt(call: Call<R>): Call<Result<R>> = ResultCall(call, paramType, coroutineScope)
}
