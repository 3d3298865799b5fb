/*
 * Runs one BLE connection attempt for a single device. It waits for any earlier module job to
 * finish and for a module profile to appear, pauses if the device is already connecting, then
 * opens a GATT connection through the handler and registers for adapter state broadcasts. It then
 * collects the combined module-connection and service-availability streams through
 * connectStateTransform, staying suspended while that flow is active. However the attempt ends,
 * cleanupConnectAttempt runs outside cancellation and receives the generation number, the GATT
 * reference and whether the receiver was registered.
 */
package com.gizwits.smart.sdk.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import com.gizwits.smart.sdk.common.combineTransformLatest
import com.gizwits.smart.sdk.common.waitUntil
import com.gizwits.smart.sdk.log.GizLog
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.withContext

/**
 * lastConnectModuleJob may be null when there is no earlier job; myGeneration is only passed
 * through to the cleanup step.
 */
class ConnectAsyncJob(
    private val mac: String,
    private val lastConnectModuleJob: Job?,
    private val handler: GizBleDeviceHandler,
    private val skipAuthentication: Boolean,
    private val myGeneration: Int
) {
    suspend fun run() {
        GizLog.logger.d("[BLE-TRACE][$mac] connectAsync() job started")
        // Held in a reference so the cleanup in finally sees the GATT assigned inside try; it stays
        // unset if connectGatt() is never reached or returns null.
        val newGatt = AtomicReference<BluetoothGatt>()
        // Lets the cleanup tell whether the broadcast receiver was actually registered before the
        // attempt ended.
        var receiverRegistered = false

        try {
            val t0 = System.currentTimeMillis()
            GizLog.logger.d("[BLE-TRACE][$mac] Step1: cancelAndJoin lastConnectModuleJob")
            // cancelAndJoin waits until the earlier job has completed, including its own finally
            // blocks, so the two attempts do not run their steps at the same time.
            lastConnectModuleJob?.cancelAndJoin()
            GizLog.logger.d("[BLE-TRACE][$mac] Step1 done: took ${System.currentTimeMillis() - t0}ms")

            val t1 = System.currentTimeMillis()
            GizLog.logger.d("[BLE-TRACE][$mac] Step2: wait moduleProfileStream... (current value: ${handler.moduleProfileStream.value?.protocolVersion})")
            // Suspend until a module profile has been published
            handler.moduleProfileStream.waitUntil { it != null }
            GizLog.logger.d("[BLE-TRACE][$mac] Step2: moduleProfileStream ready, version=${handler.moduleProfileStream.value?.protocolVersion}, took ${System.currentTimeMillis() - t1}ms (total: ${System.currentTimeMillis() - t0}ms)")

            val t3 = System.currentTimeMillis()
            val state = handler.bluetoothManager.getConnectionState(
                handler.bluetoothDevice, BluetoothProfile.GATT
            )
            // Only STATE_CONNECTING adds the one-second wait; every other state value continues
            // straight on, whatever the log text says.
            if (state == BluetoothProfile.STATE_CONNECTING) {
                GizLog.logger.d("[BLE-TRACE][$mac] Step3: device is STATE_CONNECTING, wait 1000ms...")
                delay(1_000)
            } else {
                GizLog.logger.d("[BLE-TRACE][$mac] Step3: device state=$state (DISCONNECTED), continue")
            }
            GizLog.logger.d("[BLE-TRACE][$mac] Step3 done: took ${System.currentTimeMillis() - t3}ms (total: ${System.currentTimeMillis() - t0}ms)")

            val t4 = System.currentTimeMillis()
            // This pause is unconditional, so a device found connecting waits at least 1000 + 200
            // = 1200 ms before connectGatt(), and any other device waits 200 ms.
            delay(200L)
            GizLog.logger.d("[BLE-TRACE][$mac] Step4 done: waited 200ms, total elapsed since job start: ${System.currentTimeMillis() - t0}ms")

            val t5 = System.currentTimeMillis()
            GizLog.logger.d("[BLE-TRACE][$mac] Step5: calling connectGatt()...")
            // A null result returns from run() at once. The finally block still runs, with newGatt
            // unset and receiverRegistered false.
            newGatt.set(handler.connectGatt() ?: run {
                GizLog.logger.e("[$mac] connectGatt() returned null")
                return
            })
            handler.bluetoothGatt = newGatt.get()
            GizLog.logger.d("[BLE-TRACE][$mac] Step5: connectGatt() success, gatt=${newGatt.get()}, total elapsed: ${System.currentTimeMillis() - t0}ms")

            val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            handler.applicationContext.run {
                // On API 33 and above, the overload with an export flag is used and the receiver
                // is registered as exported; older versions use the two-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(handler.broadcastReceiver, filter, Context.RECEIVER_EXPORTED)
                } else {
                    registerReceiver(handler.broadcastReceiver, filter)
                }
            }
            // Set only after registerReceiver returns, so a throw during registration leaves it
            // false for the cleanup.
            receiverRegistered = true

            handler.isConnectGatt = true
            GizLog.logger.d("[BLE-TRACE][$mac] Step5: broadcastReceiver registered, isConnectGatt=true")

            GizLog.logger.d("[BLE-TRACE][$mac] Step6: subscribe status and wait for GATT connected + serviceAvailable...")
            // collect() takes no action of its own; all per-value work happens inside
            // connectStateTransform.
            combineTransformLatest(
                handler.isConnectToModuleStream(),
                handler.isServiceAvailableStream,
                connectStateTransform(mac, skipAuthentication, handler)
            ).collect()

        } finally {
            // NonCancellable lets the cleanup's suspending calls finish even when this job was
            // cancelled, for example by a later attempt's cancelAndJoin.
            withContext(NonCancellable) {
                cleanupConnectAttempt(mac, myGeneration, handler, newGatt, receiverRegistered)
            }
        }
    }

}
