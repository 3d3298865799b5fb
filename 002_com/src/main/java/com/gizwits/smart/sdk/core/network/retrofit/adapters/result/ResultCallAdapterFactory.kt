package com.gizwits.smart.sdk.core.network.retrofit.adapters.result

import com.skydoves.retrofit.adapters.result.internals.ResultCallAdapter
import com.skydoves.retrofit.adapters.result.internals.ResultDeferredCallAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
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
