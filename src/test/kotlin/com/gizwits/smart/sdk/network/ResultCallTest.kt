/*
 * Checks that a Retrofit suspend method returning Result<String> gives one Result, not a Result
 * inside a Result, even when the HTTP answer completes inside enqueue. InstantCall answers on the
 * calling thread. CallbackFirst wraps the project's ResultCallAdapterFactory so that enqueue
 * returns only after the delegate callback has run. api builds a Retrofit that routes every call
 * through both, then hands the created proxy to unboxDirectResults. The single test checks the
 * body of a 200 and the failure of a 500.
 */
package com.gizwits.smart.sdk.network

import com.gizwits.smart.sdk.core.network.retrofit.adapters.result.ResultCallAdapterFactory
import com.gizwits.smart.sdk.core.network.retrofit.adapters.result.unboxDirectResults
import java.lang.reflect.Type
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Timeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.GET

/**
 * A suspend call whose answer arrives before the caller suspends must give Result(x), not
 * Result(Result(x)). The order is forced: enqueue returns only after the ResultCall callback ran.
 */
class ResultCallTest {
    /**
     * The suspend modifier and the Result return type send this method through the call adapter
     * factories rather than a plain Call.
     */
    interface Api { @GET("f") suspend fun f(): Result<String> }

    /** An okhttp call answering [code] at once, on the calling thread. */
    private class InstantCall(private val req: Request, private val code: Int) : okhttp3.Call {
        private fun resp() = okhttp3.Response.Builder().request(req).protocol(Protocol.HTTP_1_1).code(code).message("m")
            .body("hello".toResponseBody("text/plain".toMediaType())).build()
        override fun request() = req
        override fun execute() = resp()
        /**
         * Runs onResponse before enqueue returns, so the answer is already there before the
         * coroutine could suspend.
         */
        override fun enqueue(responseCallback: okhttp3.Callback) = responseCallback.onResponse(this, resp())
        override fun cancel() {}
        override fun isExecuted() = false
        override fun isCanceled() = false
        override fun timeout() = Timeout.NONE
        override fun clone() = InstantCall(req, code)
    }

    /** The project's adapter, with enqueue waiting for its callback. */
    private object CallbackFirst : CallAdapter.Factory() {
        private val inner = ResultCallAdapterFactory.create()
        @Suppress("UNCHECKED_CAST")
        override fun get(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
            // Returns null for any type the project factory declines, so Retrofit moves on to its
            // next factory. The unchecked cast lets the adapter be delegated and its adapt
            // overridden.
            val adapter = inner.get(type, annotations, retrofit) as CallAdapter<Any, Call<Any>>? ?: return null
            return object : CallAdapter<Any, Call<Any>> by adapter {
                override fun adapt(call: Call<Any>): Call<Any> = adapter.adapt(call).let { c -> object : Call<Any> by c {
                    override fun enqueue(callback: Callback<Any>) {
                        // The latch is counted down after forwarding, in both callbacks. Either
                        // way, the caller's callback has finished before enqueue returns.
                        val done = CountDownLatch(1)
                        c.enqueue(object : Callback<Any> {
                            override fun onResponse(call: Call<Any>, response: Response<Any>) { callback.onResponse(call, response); done.countDown() }
                            override fun onFailure(call: Call<Any>, t: Throwable) { callback.onFailure(call, t); done.countDown() }
                        })
                        // Blocks the enqueuing thread. It does not block here, because InstantCall
                        // calls back synchronously, but it would wait if the callback came from
                        // another thread.
                        done.await()
                    }
                } }
            }
        }
    }

    /**
     * Every request gets an InstantCall answering code, so nothing touches the network. The
     * scalars converter turns the text body into the String.
     */
    private fun api(code: Int) = unboxDirectResults(Retrofit.Builder().baseUrl("http://localhost/")
        .callFactory { InstantCall(it, code) }
        .addConverterFactory(ScalarsConverterFactory.create())
        .addCallAdapterFactory(CallbackFirst)
        .build().create(Api::class.java), Api::class.java)

    @Test
    fun answerBeforeSuspendIsNotWrappedTwice() {
        // A 200 must give the body text straight from getOrNull. A double-wrapped result would
        // hold a Result instead of "hello" and fail the equality.
        assertEquals("hello", runBlocking { api(200).f() }.getOrNull())
        // A 500 must come back as a failed Result carrying an Exception, not as a thrown error or
        // a success.
        assertTrue(runBlocking { api(500).f() }.exceptionOrNull() is Exception)
    }
}
