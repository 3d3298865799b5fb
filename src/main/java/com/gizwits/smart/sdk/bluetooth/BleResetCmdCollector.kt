/*
 * Handles BLE V2 reset commands arriving from a byte flow. When a reset is requested, it registers
 * the device again through the handler's open API data source. It then writes a set-reset reply
 * that carries the registration outcome back to the device.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.bluetooth.parserV5.BleSetResetParser
import com.gizwits.smart.sdk.log.GizLog

import kotlinx.coroutines.flow.FlowCollector

internal class BleResetCmdCollector(
    private val handler: GizBleDeviceHandler
) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        // open 设备恢复出厂, 需要一次联网, 来注册设备
        val needReset = parseBleV2ResetRequested(value)
        // A null result means the frame could not be parsed, so it is dropped and no reply is
        // written.
        if (needReset == null) {
            GizLog.logger.w("Ignore malformed BLE V2 reset command: size=${value.size}")
            return
        }

        GizLog.logger.i("Start check ble reset, needReset: $needReset")

        // When no reset is requested, nothing is registered or written.
        if (needReset) {
            GizLog.logger.i("Start ble reset")
            val resResult = handler.openApiDataSource.registerDevice(
                handler.associatedDevice.mac,
                handler.associatedDevice.productKey,
                true,
                null,
                null
            )
            // The reply is written whether registration succeeded or failed, and the result of
            // writeData is not checked.
            val setResetCmd = BleSetResetParser().pack(resResult.isSuccess)
            handler.writeData(setResetCmd)
            GizLog.logger.i("ble reset result: ${resResult.isSuccess}")
            if (!resResult.isSuccess) {
                GizLog.logger.e(resResult.exceptionOrNull(), "ble device reset fail")
            }
        }
    }
}
