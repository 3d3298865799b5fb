package com.gizwits.smart.sdk.core.network.retrofit.adapters.result

import com.skydoves.retrofit.adapters.result.internals.ResultCallAdapter
import com.skydoves.retrofit.adapters.result.internals.ResultDeferredCallAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type

/**
 * A calladapter Factory for [Result] of [retrofit2.Call] or [kotlinx.coroutines.Deferred]
 * using [ResultCallAdapter] and [ResultDeferredCallAdapter].
 */
class ResultCallAdapterFactory private constructor(
        private val coroutineScope: CoroutineScope
): CallAdapter.Factory(){
    companion object{
        /**
         * Without an argument, each factory gets a new scope on Dispatchers.IO, and nothing here
         * cancels it.
         */
        @JvmStatic
        fun create(coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO)): ResultCallAdapterFactory {
            return ResultCallAdapterFactory(coroutineScope)
        }
    }

    override fun get(
            returnType: Type,
            annotations: Array<Annotation>,
            retrofit: Retrofit
    ): CallAdapter<*, *>? {
        val rawType = getRawType(returnType)
        if (rawType == Call::class.java) {
            val callInnerType = getParameterUpperBound(0, returnType as ParameterizedType)
            val resultRawType = getRawType(callInnerType)
            // Returning null lets Retrofit try the next factory, so return types other than Result
            // pass through untouched.
            if (resultRawType != Result::class.java) return null
            // responseType is the T inside Result, e.g. NetworkUserToken for
            // Call<Result<NetworkUserToken>>.
            val responseType = getParameterUpperBound(0, callInnerType as ParameterizedType)
            val responseRawType = getRawType(responseType)
            return ResultCallAdapter<Any>(responseType, responseRawType, coroutineScope)
        } else if (rawType == Deferred::class.java) {
            // The same unwrapping applies to Deferred<Result<T>> return types of non-suspend
            // methods.
            val callInnerType = getParameterUpperBound(0, returnType as ParameterizedType)
            val resultRawType = getRawType(callInnerType)
            if (resultRawType != Result::class.java) return null
            val responseType = getParameterUpperBound(0, callInnerType as ParameterizedType)
            val responseRawType = getRawType(responseType)
            return ResultDeferredCallAdapter<Any>(responseType, responseRawType, coroutineScope)
        }

        return null
    }
}

/**
 * Wraps a Retrofit [api] of suspend methods returning [Result]. When the call is answered before the
 * caller suspends, Retrofit returns the boxed [Result] at once, but a Kotlin caller reads a direct
 * return as the unboxed value and boxes it again (Result(Result(x)), a ClassCastException on use).
 * The wrapper hands such a direct return back unboxed.
 */
@Suppress("UNCHECKED_CAST")
fun <T> unboxDirectResults(api: T, service: Class<T>): T =
    Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
        val r = try { method.invoke(api, *args.orEmpty()) } catch (e: InvocationTargetException) { throw e.targetException }
        if (r is Result<*>) Result::class.java.getMethod("unbox-impl").invoke(r) else r
    } as T
