/*
 * After a 500 ms pause, closes the failed GATT and reconnects only while the handler still wants a
 * connection and is not logged in.
 */
package com.gizwits.smart.sdk.bluetooth

import android.bluetooth.BluetoothGatt
import com.gizwits.smart.sdk.log.GizLog
import kotlinx.coroutines.delay

/**
 * 在 HCI 错误后重试连接
 *
 * 延迟 500ms 后重新尝试连接蓝牙设备
 */
internal suspend fun retryConnectionAfterHciError(
    mac: String,
    gatt: BluetoothGatt,
    handler: GizBleDeviceHandler
) {
    delay(500)
    GizLog.logger.i("[$mac]Retrying connection after HCI error...")
    // A close failure is only logged, so the reconnect check still runs.
    try {
        gatt.close()
    } catch (e: Exception) {
        GizLog.logger.e("Error closing gatt: ${e.message}")
    }
    if (handler.isConnectGatt && !handler.isModuleLoginStream.value) {
        handler.bluetoothGatt = handler.connectGatt()
    }
}
