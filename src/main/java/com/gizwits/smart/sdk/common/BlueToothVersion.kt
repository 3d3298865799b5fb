/*
 * Lists Bluetooth versions; fromInt maps 0, 1 and 2 to BLE4, BLE42 and BLE50, and any other code
 * to BLE42.
 */
package com.gizwits.smart.sdk.common

/**
 * Desc: 蓝牙版本
 */
enum class BlueToothVersion {
    BLE4, BLE42, BLE50;

    companion object {
        fun fromInt(value: Int): BlueToothVersion {
            return when (value) {
                0 -> BLE4
                1 -> BLE42
                2 -> BLE50
                else -> BLE42
            }
        }
    }
}
