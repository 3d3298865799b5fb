/*
 * After a 500 ms pause, closes the GATT that reported the HCI error, then decides whether to
 * reconnect. The retry counter is stored on the handler, so it carries across attempts that chain
 * through connectAsync(). For example, if MAX_HCI_RETRY were 3, counts 0, 1 and 2 would each
 * retry, and count 3 would give up.
 */
package com.gizwits.smart.sdk.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import com.gizwits.smart.sdk.log.GizLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * HCI 错误重试处理
 */
internal class ConnectionStateChangeRetry(private val gatt: BluetoothGatt,
                               private val mac: String,
                               private val handler: GizBleDeviceHandler) :
    suspend (CoroutineScope) -> Unit {
    @SuppressLint("MissingPermission")
    override suspend operator fun invoke(scope: CoroutineScope) {
        delay(500L)
        try {
            // A failed close is only logged, so the retry decision still runs.
            gatt.close()
        } catch (e: Exception) {
            GizLog.logger.e("[$mac] HCI retry: close gatt failed: ${e.message}")
        }
        if (handler.hciRetryCount < handler.MAX_HCI_RETRY && !handler.isModuleLoginStream().value) {
            handler.hciRetryCount++
            GizLog.logger.w("[$mac] HCI retry #${handler.hciRetryCount}/${handler.MAX_HCI_RETRY}: calling connectAsync() after 500ms delay...")
            handler.connectAsync()
        } else {
            GizLog.logger.e("[$mac] HCI retry: limit reached (${handler.hciRetryCount}>=${handler.MAX_HCI_RETRY} or already online), giving up")
            // The count is reset so that a later error sequence starts from zero.
            handler.hciRetryCount = 0
        }
    }
}
