package com.gizwits.smart.sdk.light

/**
 * Each constant's value equals its own name.
 */
enum class MusicalRhythmParseMode (val value:String) {
    ROCK("ROCK"),// 摇滚 激烈的
    SOOTHING("SOOTHING");// 舒缓的
}
