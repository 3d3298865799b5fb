/*
 * Clears the state of one connectAsync() attempt when its job ends. The flags for login, service
 * availability and module connection are reset only if the handler's connectGeneration still
 * equals the generation captured for this job, so a finished older job cannot clear flags that a
 * newer attempt has set. The GATT and receiver held in the shared atomics are released whenever a
 * GATT is present.
 */
package com.gizwits.smart.sdk.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import com.gizwits.smart.sdk.log.GizLog
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * connectAsync() 结束时清理状态
 */
internal class ConnectAsyncCleanup(private val mac: String,
                        private val myGeneration: Int,
                        private val handler: GizBleDeviceHandler,
                        private val localGatt: AtomicReference<BluetoothGatt>,
                        private val receiverRegistered: AtomicBoolean) :
    suspend (CoroutineScope) -> Unit {
    @SuppressLint("MissingPermission")
    override suspend operator fun invoke(scope: CoroutineScope) {
        GizLog.logger.d("[BLE-TRACE][$mac] connectAsync() job finally: cleanup")
        // 只有当 generation 没有变化时（即这个 job 还是最新的）才清理状态
        if (myGeneration == handler.connectGeneration) {
            handler.isModuleLoginStream().value = false
            handler.isServiceAvailableStream.value = false
            handler.isConnectToModuleStream().value = false
        }

        // 释放 gatt/receiver
        if (localGatt.get() != null) {
            handler.isConnectGatt = false
            // The flag allows the receiver to be unregistered at most once, and it is cleared even
            // if unregistering threw.
            if (receiverRegistered.get()) {
                try {
                    handler.applicationContext.unregisterReceiver(handler.broadcastReceiver)
                } catch (e: Exception) {
                    GizLog.logger.e("[$mac] unregisterReceiver failed: ${e.message}")
                }
                receiverRegistered.set(false)
            }
            GizLog.logger.d("[BLE-TRACE][$mac] finally: calling gatt.disconnect() & close()")
            // Disconnect runs before close, and a thrown exception is logged instead of escaping
            // the cleanup.
            try {
                localGatt.get().disconnect()
                localGatt.get().close()
            } catch (e: Exception) {
                GizLog.logger.e("[$mac] gatt close failed: ${e.message}")
            }
        }
    }
}
