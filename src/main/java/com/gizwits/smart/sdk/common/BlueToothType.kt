/*
 * Lists Bluetooth pass-through types; fromInt maps codes 8 to 11 to Mesh, Beacon, Voice and GATT,
 * and any other code to GATT.
 */
package com.gizwits.smart.sdk.common

/**
 * Desc: 蓝牙透传类型
 */
enum class BlueToothType {
    Mesh, Beacon, Voice, GATT;

    companion object {
        fun fromInt(value: Int): BlueToothType {
            return when (value) {
                8 -> Mesh
                9 -> Beacon
                10 -> Voice
                11 -> GATT
                else -> GATT
            }
        }
    }
}
