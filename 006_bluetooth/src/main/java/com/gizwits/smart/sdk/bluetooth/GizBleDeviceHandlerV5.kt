/*
 * Sends V5-protocol commands to a BLE device and waits for their replies, as extension functions
 * on GizBleDeviceHandler. Each command is written in a background coroutine while the caller
 * suspends in waitWithTimeoutV5. That wait matches the reply either by command code or by sequence
 * number, and turns an expired timeout into GIZ_SDK_REQUEST_TIMEOUT. writeV5Data sends the
 * command's prepared packets one after another under writeMutex. Two long-lived subscribers in
 * moduleScope watch the incoming command stream: one handles bind-state replies by registering the
 * device and answering with a reset packet, the other forwards Wi-Fi configuration events to a
 * handler and the config log.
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
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Replies are matched by command code: the expected reply is the request code plus one (a request
 * with cmd 0x20 waits for 0x21), and any extraResponseCommands are passed along as further codes
 * to wait for.
 */
suspend fun <T : BaseParserV5> GizBleDeviceHandler.writeV5CommandWithCallback(
    deviceCommand: BaseParserV5,
    classOfT: Class<T>,
    vararg extraResponseCommands: Int,
    timeoutInMillis: Long
): Result<T> {
    val mac = associatedDevice.mac
    GizLog.logger.d("[BLE-TRACE][$mac] writeV5CommandWithCallback: cmd=${deviceCommand.cmd}, expectResponse=${deviceCommand.cmd + 1}, timeout=${timeoutInMillis}ms")
    // The write runs in its own coroutine so this function can go straight on to waiting; its
    // returned Throwable is not looked at here, so a write that never reaches the device shows up
    // to the caller only as a failed or timed-out wait.
    GlobalScope.launch(Dispatchers.IO) {
        writeV5Data(deviceCommand, gattV5WriteCharacteristic)
    }
    val result = waitCmdWithTimeoutV5(classOfT, intArrayOf((deviceCommand.cmd + 1), *extraResponseCommands), timeoutInMillis)
    if (result.isFailure) {
        GizLog.logger.w("[$mac] writeV5CommandWithCallback: cmd=${deviceCommand.cmd} TIMEOUT or FAILED")
    }
    return result
}

/**
 * Same flow as writeV5CommandWithCallback, but the reply is matched by the command's sequence
 * number rather than its code, and the characteristic to write to can be overridden.
 */
suspend fun <T : BaseParserV5> GizBleDeviceHandler.writeV5CommandWithSnCallback(
    deviceCommand: BaseParserV5,
    classOfT: Class<T>,
    timeoutInMillis: Long,
    gattCharacteristic: BluetoothGattCharacteristic = gattV5WriteCharacteristic,
): Result<T> {
    val mac = associatedDevice.mac
    val sn = deviceCommand.sn
    GizLog.logger.d("[BLE-TRACE][$mac] writeV5CommandWithSnCallback: cmd=${deviceCommand.cmd}, sn=${sn}, timeout=${timeoutInMillis}ms")
    GlobalScope.launch(Dispatchers.IO) {
        writeV5Data(deviceCommand, gattCharacteristic)
    }
    return waitSnWithTimeoutV5(classOfT, intArrayOf(sn.toInt()), timeoutInMillis).also {
        if (it.isFailure) {
            GizLog.logger.w("[$mac] writeV5CommandWithSnCallback: sn=$sn TIMEOUT or FAILED")
        }
    }
}

/**
 * Returns the service-availability error when there is one; otherwise returns null as soon as the
 * write job is launched, before any packet has been sent.
 */
@SuppressLint("MissingPermission")
suspend fun GizBleDeviceHandler.writeV5Data(
    data: BaseParserV5,
    characteristic: BluetoothGattCharacteristic
): Throwable? {
    checkIsServiceAvailable()?.apply {
        return this
    }
    val mac = associatedDevice.mac
    var isSuccess = true
    // Device info is fetched by reading the read characteristic instead of writing
    if (data is GetDeviceInfoV5) {
        bluetoothGatt.readCharacteristic(gattV5ReadCharacteristic)
        return null
    }
    // Each entry of byteArray is one packet, written in order; holding writeMutex for the whole
    // loop keeps packets of concurrent commands from interleaving, and the 60 ms pause spaces
    // consecutive writes.
    moduleScope.launch(Dispatchers.IO) {
        writeMutex.withLock {
            data.byteArray.forEach {
                characteristic.value = it
                GizLog.logger.i("[$mac]start writeCharacteristic to ${characteristic.uuid}: ${it.toHexString()}")
                isSuccess = bluetoothGatt.writeCharacteristic(characteristic) && isSuccess
                delay(60)
            }
        }
    }
    return null
}


suspend fun <T : BaseParserV5> GizBleDeviceHandler.waitWithTimeoutV5(
    classOfT: Class<T>,
    extraResponseCommands: IntArray,
    timeoutInMillis: Long,
    type: Int
): Result<T> {
    val mac = associatedDevice.mac
    return coroutineScope {
        // UNDISPATCHED runs the body at once in the calling coroutine until its first suspension
        // instead of queuing it, so waiting for the reply begins without a dispatch delay.
        val responseDeferred = async(start = CoroutineStart.UNDISPATCHED) {
            GizLog.logger.d("[BLE-TRACE][$mac] waitWithTimeoutV5: listening for response (type=${if (type == 0) "cmd" else "sn"}, commands=${extraResponseCommands.contentToString()}, timeout=${timeoutInMillis}ms)")
            // type 0 matches replies by command code and type 1 by sequence number, as the log
            // lines label them; a null result here means the timeout expired first.
            val responseCommand = withTimeoutOrNull(timeoutInMillis) {
                responseResult(
                    type,
                    extraResponseCommands,
                    classOfT
                )
            } ?: run {
                GizLog.logger.w("[$mac] waitWithTimeoutV5: TIMEOUT after ${timeoutInMillis}ms (type=${if (type == 0) "cmd" else "sn"})")
                return@async Result.failure(GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT)
            }
            // A reply that arrived but could not be parsed is returned as the failure it already
            // is, not converted to a timeout.
            if (responseCommand.isFailure) {
                GizLog.logger.w("[$mac] waitWithTimeoutV5: parse FAILED: ${responseCommand.exceptionOrNull()?.message}")
                return@async responseCommand
            }
            GizLog.logger.d("[BLE-TRACE][$mac] waitWithTimeoutV5: SUCCESS, got response")
            Result.success(responseCommand.getOrThrow())
        }
        responseDeferred.await()
    }
}

suspend fun <T : BaseParserV5> GizBleDeviceHandler.waitCmdWithTimeoutV5(
    classOfT: Class<T>,
    extraResponseCommands: IntArray,
    timeoutInMillis: Long
): Result<T> {
    return waitWithTimeoutV5(classOfT, extraResponseCommands, timeoutInMillis, 0)
}

suspend fun <T : BaseParserV5> GizBleDeviceHandler.waitSnWithTimeoutV5(
    classOfT: Class<T>,
    extraResponseCommands: IntArray,
    timeoutInMillis: Long
): Result<T> {
    return waitWithTimeoutV5(classOfT, extraResponseCommands, timeoutInMillis, 1)
}

/**
 * Listens for bind-state replies for as long as moduleScope is active.
 */
fun GizBleDeviceHandler.subscribeDeviceResetCmdV5() {
    GizLog.logger.i("subscribeDeviceResetCmdV5")
    moduleScope.launch(Dispatchers.IO) {
        receiveCommandStreamV5().filterDeviceCommandV5(intArrayOf(DeviceCommandConstantV5.DEVICE_REPLY_BIND.commandCode)).mapToDeviceResponseCommandV5(BleResetParserV5::class.java).collect {
            GizLog.logger.i("device update bind state: %s", it.getOrNull()?.state)
            // Only state 4 acts: the device is first registered through the open API with the
            // third argument true, and only if that succeeds is a reset packet (current snManageV5
            // sequence number, value 0x01) written back.
            if (it.isSuccess && it.getOrNull()?.state == 4u) {
                val resResult = openApiDataSource.registerDevice(associatedDevice.mac,associatedDevice.productKey,true,null,null)
                if(!resResult.isSuccess){
                    GizLog.logger.e("Call OpenApi Reset Ble Error")
                    // return@collect skips only this event; collection continues with the next
                    // reply.
                    return@collect
                }
                GizLog.logger.i("Call OpenApi Reset Ble Success")
                writeV5Data(BleResetParserV5(CURRENT_BLUETOOTH_MTU).apply {
                    pack(snManageV5.snValue.toUInt(),0x01)
                }, gattV5WriteCharacteristic)
            }
        }
    }
}


fun GizBleDeviceHandler.subscribeDeviceConfigResV5() {
    GizLog.logger.i("subscribeDeviceConfigResV5")

    moduleScope.launch(Dispatchers.IO) {
        // Events are parsed straight from the raw packet into ActivatorLogV5; the parsed state
        // goes to configWifiProcessHandler when one is set and is always appended to the Wi-Fi
        // config log report.
        receiveCommandStreamV5().filterDeviceCommandV5(intArrayOf(DeviceCommandConstantV5.CONFIG_WIFI_EVENT_RES.commandCode)).collect {
            val log = ActivatorLogV5(CURRENT_BLUETOOTH_MTU)
            log.parse(it)
            configWifiProcessHandler?.invoke(log.state)
            GizWifiConfigLogReport.sharedInstance
                .appendEvent(GizConfigLog(log.state, "设备事件: ${log.logString}"))
        }
    }
}
