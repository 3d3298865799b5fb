/*
 * Runs one BLE connection session for the device handler. It cancels and joins the previous
 * session's job, waits for the module-profile condition on moduleProfileStream, opens GATT and
 * registers a receiver for adapter state changes. It then collects capacity status combined with
 * service availability, passing each pair to loginLoop. However the body ends, finally resets the
 * login, service and connection flags; only if GATT was opened does it also unregister the
 * receiver and disconnect and close GATT.
 */
package com.gizwits.smart.sdk.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import com.gizwits.smart.sdk.common.GizBleModuleProfile
import com.gizwits.smart.sdk.common.combineTransformLatest
import com.gizwits.smart.sdk.common.waitUntil
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import com.gizwits.smart.sdk.log.GizLog
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.withContext

@SuppressLint("MissingPermission")
internal suspend fun GizBleDeviceHandler.connectAsync(lastConnectModuleJob: Job?) {
    // 断开链接
    try {
        // Joining the old job, not just cancelling it, keeps its cleanup from overlapping the new
        // connection.
        lastConnectModuleJob?.cancelAndJoin()
        waitUntil(moduleProfileStream, connectAsyncWaitCondition())
        // 连接中，等待1S
        if (bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTING) {
            GizLog.logger.i("Device is connecting, wait for completion...")
            // A device still connecting gets one extra second on top of the fixed 200 ms below, so
            // 1200 ms pass before connectGatt.
            delay(1000)
        }
        delay(200)
        // A null result from connectGatt skips straight to finally, which leaves GATT and the
        // receiver alone because isConnectGatt is still false.
        connectGatt()?.let {
            bluetoothGatt = it

            // 监听状态
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED).apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    applicationContext.registerReceiver(broadcastReceiver, this, Context.RECEIVER_EXPORTED)
                } else {
                    applicationContext.registerReceiver(broadcastReceiver, this)
                }
            }

            // This is set only after the receiver is registered, so finally unregisters it only
            // when registration happened.
            isConnectGatt = true
            val capacityStatusStream = subscribeStatus()
            combineTransformLatest(capacityStatusStream, isServiceAvailableStream, connectAsyncTransform(this)).collect()
        }
    } finally {
        // NonCancellable lets this cleanup finish even when the coroutine was cancelled, as by the
        // next connectAsync call.
        withContext(NonCancellable) {
            GizLog.logger.i("connectAsync finally. clean gatt.")
            isModuleLoginStream.value = false
            isServiceAvailableStream.value = false
            isConnectToModuleStream.value = false
            if (isConnectGatt) {
                isConnectGatt = false
                applicationContext.unregisterReceiver(broadcastReceiver)
                bluetoothGatt.disconnect()
                bluetoothGatt.close()
            }
        }
    }
}

/**
 * 连接前等待的条件：模组信息已就绪
 */
internal fun connectAsyncWaitCondition(): suspend (GizBleModuleProfile?) -> Boolean = profilePresent

/**
 * 模块在线且服务可用时进入登录循环
 */
internal fun connectAsyncTransform(handler: GizBleDeviceHandler): suspend FlowCollector<Unit>.(CapacityStatus, Boolean) -> Unit =
    { moduleState, isServiceAvailable -> handler.loginLoop(moduleState, isServiceAvailable) }
