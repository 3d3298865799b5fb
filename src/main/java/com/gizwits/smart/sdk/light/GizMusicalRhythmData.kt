/*
 * Carries one audio-analysis snapshot to registered callbacks; every field is nullable and its
 * Gson serialized name equals the property name.
 */
package com.gizwits.smart.sdk.light

import com.google.gson.annotations.SerializedName

data class GizMusicalRhythmData(
    @SerializedName("isBeat") var isBeat:Boolean?,
    @SerializedName("bpm") var bpm:Int?,
    @SerializedName("midiValue") var midiValue:Int?,
    @SerializedName("fft") var fft:FloatArray?,
    @SerializedName("powerLevel") var powerLevel:Double?,
    @SerializedName("hue") var hue:Double?,
)
