/*
 * Models the three possible outcomes of reading a BLE advertisement: NotCmb, Invalid, or Parsed
 * device fields.
 */
package com.gizwits.smart.sdk.bluetooth

sealed class CmbBleAdvertisementResult {
    object NotCmb : CmbBleAdvertisementResult()

    object Invalid : CmbBleAdvertisementResult()

    data class Parsed(
        val deviceTypeId: String,
        val mac: String,
        val configured: Boolean
    ) : CmbBleAdvertisementResult()
}
