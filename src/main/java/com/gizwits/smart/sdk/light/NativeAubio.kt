/*
 * Wraps a native library exposing JNI calls for pitch and tempo analysis, reached through one
 * lazily created shared instance. The library loads in the constructor, so the first
 * sharedInstance call triggers it. Each analysis has its own init, query and cleanup calls.
 */
package com.gizwits.smart.sdk.light

class NativeAubio {

    var ptr: Long = 0
    var input: Long = 0

    var pitch: Long = 0

    var ptr_tempo: Long = 0
    var input_tempo: Long = 0

    var tempo: Long = 0



    init {
        System.loadLibrary("NativeAubio")
    }

    companion object {
        @Volatile
        private var instance: NativeAubio? = null

        fun sharedInstance(): NativeAubio {
            // The volatile read skips locking once the instance exists; the second check inside
            // the lock stops two racing threads from each constructing one.
            return instance ?: synchronized(this) {
                instance ?: NativeAubio().also { instance = it }
            }
        }
    }

    external fun initPitch(winSize: Int, sampleSize: Int, sampleRate: Int)
    external fun cleanupPitch()
    external fun getPitch(input: FloatArray): Float

    external fun initTempo(winSize: Int, sampleSize: Int, sampleRate: Int)
    external fun cleanupTempo()
    external fun getTempo(value: Float, index: Int): FloatArray
    external fun setTempoParams(sensitivityValue: Float)
}
