/*
 * Sends V5 protocol commands to a BLE device and waits for its replies, as extension functions on
 * GizBleDeviceHandler. A request first starts a waiter on receiveCommandStreamV5, matched by reply
 * command code or by serial number under a timeout, and then launches writeV5Data. writeV5Data
 * checks the service and launches the chunked GATT writes in moduleScope. The writes of concurrent
 * senders are serialized by the shared writeMutex. Two subscribers run in moduleScope for its
 * whole life: one reacts to bind-state reports, and one forwards Wi-Fi configuration events.
 */
package com.gizwits.smart.sdk.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGattCharacteristic
import com.gizwits.smart.sdk.bluetooth.parserV5.ActivatorLogV5
import com.gizwits.smart.sdk.bluetooth.parserV5.BaseParserV5
import com.gizwits.smart.sdk.bluetooth.parserV5.BleResetParserV5
import com.gizwits.smart.sdk.bluetooth.parserV5.GetDeviceInfoV5
import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstantV5
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.log.GizConfigLog
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.sdk.log.GizWifiConfigLogReport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

suspend fun <T : BaseParserV5> GizBleDeviceHandler.writeV5CommandWithCallback(
    deviceCommand: BaseParserV5,
    classOfT: Class<T>,
    extraResponseCommands: IntArray,
    timeoutInMillis: Long,
): Result<T> = coroutineScope {
    // The reply is matched by command code cmd + 1 or any of the extra codes, and the first match
    // wins. The wait subscribes before the send is launched, so a quick reply is not missed, and
    // it does not wait for the write to finish.
    val response = async(start = CoroutineStart.UNDISPATCHED) {
        waitCmdWithTimeoutV5(
            classOfT,
            deviceCommand.cmd + 1,
            *extraResponseCommands,
            timeoutInMillis = timeoutInMillis,
        )
    }
    // 发送采用新线程
    GlobalScope.launch(Dispatchers.IO) {
        writeV5Data(
            deviceCommand,
            gattV5WriteCharacteristic,
        )
    }
    // Only the waiter's Result is returned. The Throwable from writeV5Data is dropped inside the
    // launched send, so if no reply comes, the caller sees the timeout failure.
    response.await()
}


suspend fun <T : BaseParserV5> GizBleDeviceHandler.writeV5CommandWithSnCallback(
    deviceCommand: BaseParserV5,
    classOfT: Class<T>,
    timeoutInMillis: Long,
    gattCharacteristic: BluetoothGattCharacteristic = gattV5WriteCharacteristic,
): Result<T> = coroutineScope {
    // toInt keeps the same 32 bits, so an sn above Int.MAX_VALUE is passed on as a negative Int.
    val expectedSerialNum: UInt = deviceCommand.sn
    // Here the reply is matched by serial number, not by command code, so any response type
    // carrying this sn completes the wait. It subscribes before the send is launched.
    val response = async(start = CoroutineStart.UNDISPATCHED) {
        waitSnWithTimeoutV5(
            classOfT,
            expectedSerialNum.toInt(),
            timeoutInMillis = timeoutInMillis,
        )
    }
    // 发送采用新线程
    GlobalScope.launch(Dispatchers.IO) {
        // The caller may pass gattCharacteristic to send elsewhere; by default it goes to
        // gattV5WriteCharacteristic.
        writeV5Data(
            deviceCommand,
            gattCharacteristic,
        )
    }
    response.await()
}

@SuppressLint("MissingPermission")
suspend fun GizBleDeviceHandler.writeV5Data(
    data: BaseParserV5,
    characteristic: BluetoothGattCharacteristic,
): Throwable? {

    // A non-null error here is returned before anything is read or written.
    val error = checkIsServiceAvailable()
    if (error != null) {
        return error
    }
    val mac = associatedDevice.mac
    var isSuccess = true
    // 获取设备信息直接读取特征值
    if (data is GetDeviceInfoV5) {
        // For GetDeviceInfoV5 no bytes are written. A read of gattV5ReadCharacteristic is
        // requested instead, and the method returns at once.
        bluetoothGatt.readCharacteristic(gattV5ReadCharacteristic)
        return null
    }
    moduleScope.launch(Dispatchers.IO) {
        // Holding writeMutex across all chunks and their delays keeps the chunks of two concurrent
        // commands from interleaving on the characteristic.
        writeMutex.withLock {
            data
                .byteArray
                .onEach { bytes ->
                    characteristic.setValue(bytes)
                    GizLog.logger.i("[$mac]start writeCharacteristic to ${characteristic.uuid}: ${bytes.toHexString()}")
                    if (!bluetoothGatt.writeCharacteristic(characteristic)) {
                        isSuccess = false
                    }
                    // The pause follows every chunk, the last included, so a three-chunk command
                    // holds the mutex for at least 180 ms.
                    delay(60)
                }
        }
    }
    // This returns before any chunk is written, because the writes run later in the launched
    // coroutine. Null here means only that the service check passed.
    return null
}


suspend fun <T : BaseParserV5> GizBleDeviceHandler.waitWithTimeoutV5(
    classOfT: Class<T>,
    vararg extraResponseCommands: Int,
    timeoutInMillis: Long,
    type: Int,
): Result<T> {
    // type selects the filter: 0 matches command codes, and any other value treats the varargs as
    // serial numbers.
    return coroutineScope {
        // UNDISPATCHED 表示立刻开始协程，不调度到Dispatcher
        val responseDeferred =
            async(start = CoroutineStart.UNDISPATCHED) {
                // 超时返回 null
                val responseResult =
                    withTimeoutOrNull<Result<T>>(timeoutInMillis) {
                        // first() ends the wait at the first frame that passes the filter. If that
                        // frame maps to a failure, the wait ends with that failure rather than
                        // waiting for another frame.
                        val result =
                            kotlin
                                .runCatching {
                                    if (type == 0) {
                                        receiveCommandStreamV5()
                                            .filterDeviceCommandV5(*extraResponseCommands)
                                            .mapToDeviceResponseCommandV5(classOfT)
                                            .first()
                                    } else {
                                        receiveCommandStreamV5()
                                            .filterDeviceCommandSnV5(*extraResponseCommands)
                                            .mapToDeviceResponseCommandV5(classOfT)
                                            .first()
                                    }
                                }
                        // The timeout surfaces as a cancellation inside runCatching or as a null
                        // from withTimeoutOrNull. Both paths give the caller
                        // GIZ_SDK_REQUEST_TIMEOUT.
                        result.exceptionOrNull()?.let { cause ->
                            if (cause is CancellationException) {
                                return@withTimeoutOrNull Result.failure<T>(GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT)
                            }
                            return@withTimeoutOrNull Result.failure<T>(cause)
                        }
                        result.getOrThrow()
                    } ?: return@async Result.failure<T>(GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT)
                if (responseResult.isFailure) {
                    return@async responseResult
                }
                val responseCommand = responseResult.getOrThrow()
                Result.success(responseCommand)
            }
        responseDeferred.await()
    }
}


/**
 * The varargs are reply command codes, for example cmd + 1 plus any extras.
 */
suspend fun <T : BaseParserV5> GizBleDeviceHandler.waitCmdWithTimeoutV5(
    classOfT: Class<T>,
    vararg extraResponseCommands: Int,
    timeoutInMillis: Long,
): Result<T> = waitWithTimeoutV5(classOfT, *extraResponseCommands, timeoutInMillis = timeoutInMillis, type = 0)

/**
 * The varargs are serial numbers here; writeV5CommandWithSnCallback passes exactly one.
 */
suspend fun <T : BaseParserV5> GizBleDeviceHandler.waitSnWithTimeoutV5(
    classOfT: Class<T>,
    vararg extraResponseCommands: Int,
    timeoutInMillis: Long,
): Result<T> = waitWithTimeoutV5(classOfT, *extraResponseCommands, timeoutInMillis = timeoutInMillis, type = 1)


fun GizBleDeviceHandler.subscribeDeviceResetCmdV5() {
    GizLog.logger.i("subscribeDeviceResetCmdV5")
    // The collection never completes by itself, so calling this more than once adds another
    // collector that acts on the same frames.
    moduleScope.launch(Dispatchers.IO) {
        receiveCommandStreamV5()
            // 设备重置指令
            .filterDeviceCommandV5(DeviceCommandConstantV5.DEVICE_REPLY_BIND.commandCode)
            .mapToDeviceResponseCommandV5(BleResetParserV5::class.java)
            .collect { response ->
                GizLog.logger.i("device update bind state: %s", response.getOrNull()?.state)
                // Only a successfully mapped frame whose state equals 4u triggers the registration
                // and reset below; other states are only logged.
                if (response.isSuccess && response.getOrNull()?.state == 4u) {
                    val resResult =
                        openApiDataSource.registerDevice(
                            associatedDevice.mac,
                            associatedDevice.productKey,
                            true,
                            null,
                            null,
                        )
                    // return@collect abandons only this frame; the collector keeps listening for
                    // later ones.
                    if (!resResult.isSuccess) {
                        GizLog.logger.e("Call OpenApi Reset Ble Error")
                        return@collect
                    }

                    GizLog.logger.i("Call OpenApi Reset Ble Success")

                    // The reset command is packed with the current snManageV5 value and 1u, and it
                    // is sent only after the OpenApi registration succeeded.
                    val resetDeviceCommand =
                        BleResetParserV5(CURRENT_BLUETOOTH_MTU).apply {
                            pack(
                                snManageV5.snValue.toUInt(),
                                1u,
                            )
                        }
                    writeV5Data(
                        resetDeviceCommand,
                        gattV5WriteCharacteristic,
                    )
                }
            }
    }
}

/**
 * Forwards every Wi-Fi configuration event the module reports (0x42) to the provisioning's
 * handler and to the Wi-Fi-config report, for as long as moduleScope lives.
 */
fun GizBleDeviceHandler.subscribeDeviceConfigResV5() {
    GizLog.logger.i("subscribeDeviceConfigResV5")

    moduleScope.launch(Dispatchers.IO) {
        receiveCommandStreamV5().filterDeviceCommandV5(DeviceCommandConstantV5.CONFIG_WIFI_EVENT_RES.commandCode).collect {
            // A new ActivatorLogV5 is parsed for each event, so no state carries over between
            // events.
            val log = ActivatorLogV5(CURRENT_BLUETOOTH_MTU)
            log.parse(it)
            // With no handler set, the event is still appended to the report.
            configWifiProcessHandler?.invoke(log.state)
            GizWifiConfigLogReport.sharedInstance
                .appendEvent(GizConfigLog(log.state, "设备事件: ${log.logString}"))
        }
    }
}
