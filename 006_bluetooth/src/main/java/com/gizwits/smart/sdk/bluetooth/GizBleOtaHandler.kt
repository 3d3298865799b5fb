/*
 * Runs Bluetooth firmware upgrades for a device handler in two protocol variants. Each upgrade
 * asks the cloud for a newer build, downloads it through OTAManager and agrees a resume offset
 * with the device. It then streams chunks from OTAManager.next() and waits for the device's final
 * result report. Progress goes to processHandler, starting at 0, then 5 after the version check
 * and 15 after the download. The final outcome goes to completeHandler, which is called from a job
 * on the IO dispatcher when the device reports a result or the wait times out.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.bluetooth.parserV5.CheckDeviceOtaStateV5
import com.gizwits.smart.sdk.bluetooth.parserV5.OTAComplateV5
import com.gizwits.smart.sdk.bluetooth.parserV5.OTADataV5
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.core.module.filterDeviceCommand
import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstantV5
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.exception.GizOTAException
import com.gizwits.smart.sdk.extend.calculateCRC32
import com.gizwits.smart.sdk.extend.getMd5
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.ota.OTAEvent
import com.gizwits.smart.sdk.ota.OTAManager
import com.gizwits.smart.sdk.ota.OTAProgressData
import com.gizwits.smart.sdk.parser.ota.AwaitNotiParser
import com.gizwits.smart.sdk.parser.ota.CheckCanOTAParser
import com.gizwits.smart.sdk.parser.ota.OTADataParser
import com.gizwits.smart.sdk.parser.ota.OtaCompleteParser
import com.gizwits.smart.sdk.parser.ota.PreOTAParser
import com.gizwits.smart.sdk.parser.ota.ResetPositionParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import kotlin.math.ceil

suspend fun GizBleDeviceHandler.queryDeviceUpdateStateV5(
    firmwareType: GizOTAFirmwareType,
    version: String,
    length: UInt,
    crc32: ByteArray
): Result<CheckDeviceOtaStateV5> {
    // With no module profile loaded, nothing is written to the device. A successful result with
    // allowUpgrade false is returned, so the caller treats the device as not ready.
    if (moduleProfileStream.value == null) {
        return Result.success(CheckDeviceOtaStateV5(CURRENT_BLUETOOTH_MTU).apply {
            this.allowUpgrade = false
        })
    }
    return writeV5CommandWithSnCallback<CheckDeviceOtaStateV5>(
        CheckDeviceOtaStateV5(CURRENT_BLUETOOTH_MTU)
            .apply {
                // The packet takes the serial number current at packing time, and
                // writeV5CommandWithSnCallback waits up to 2000 ms for the reply on the V5
                // characteristic.
                this.pack(snManageV5.snValue.toUInt(), firmwareType, version, length, crc32)
            },
        timeout = 2000,
        characteristic = gattV5Characteristic
    )
}

suspend fun GizBleDeviceHandler.checkCanUpdate(
    firmwareType: GizOTAFirmwareType
): Result<CheckCanOTAParser> {
    // The caller treats a reply state of 0 as "free to upgrade". Any other state, or a timeout, is
    // reported as the device being busy.
    return writeCommandWithCallback(
        CheckCanOTAParser().apply {
            this.pack(firmwareType)
        },
        timeout = 2000
    )
}

suspend fun GizBleDeviceHandler.preCheckOta(otaFile: File, softVersion: String): Result<PreOTAParser> {
    // Sends the MD5 of the whole file, its length and its CRC32, with a 4000 ms timeout. The cast
    // throws if the associated ProductKey is not a String.
    return writeCommandWithCallback(
        PreOTAParser().apply {
            this.pack(
                associatedDevice[DeviceAttribute.ProductKey] as String,
                softVersion,
                otaFile.getMd5(otaFile.length()),
                otaFile.length(),
                otaFile.calculateCRC32()
            )
        },
        timeout = 4000
    )
}

suspend fun GizBleDeviceHandler.resetOtaPosition(position: Long): Result<ResetPositionParser> {
    return writeCommandWithCallback(
        ResetPositionParser().apply {
            this.pack(position)
        },
        timeout = 2000
    )
}

/**
 * Legacy protocol flow. Each data chunk is acknowledged one by one, and the device can pause
 * sending through a lock notification.
 */
internal suspend fun GizBleDeviceHandler._startUpgrade(
    firmwareType: GizOTAFirmwareType,
    processHandler: (OTAProgressData) -> Unit,
    completeHandler: (Result<Unit>) -> Unit
) {
    var progress = 0
    processHandler.invoke(
        OTAProgressData(
            progress,
            OTAEvent.GizOTAEventCheckingDeviceVersion
        )
    )

    // onSuccess is inline, so each bare return inside this lambda leaves _startUpgrade itself
    // after completeHandler has been called.
    checkUpdate(firmwareType).onSuccess { updateInfo ->
        if (updateInfo.downloadUrl.isEmpty()) {
            completeHandler.invoke(Result.failure(GizOTAException.GIZ_SDK_OTA_FIRMWARE_IS_LATEST))
            return
        }
        progress += 5
        processHandler.invoke(
            OTAProgressData(
                progress,
                OTAEvent.GizOTAEventDownloading
            )
        )
        val softVersion = updateInfo.softVersion
        val otaManager = OTAManager(
            GizSDKManagerImpl.applicationContext,
            associatedDevice[DeviceAttribute.DeviceId] as String,
            firmwareType,
            updateInfo.hardVersion,
            softVersion
        )
        val otaFile = otaManager.downloadFile(updateInfo.downloadUrl)
        progress += 10
        processHandler.invoke(
            OTAProgressData(
                progress,
                OTAEvent.GizOTAEventTransferring
            )
        )
        if (otaFile == null) {
            completeHandler.invoke(Result.failure(GizOTAException.GIZ_SDK_OTA_FIRMWARE_DOWNLOAD_FAILED))
            return
        }

        val checkCanResult = checkCanUpdate(firmwareType)
        // A failed request and a non-zero state both end the upgrade with the same busy error.
        if (checkCanResult.isFailure || checkCanResult.getOrNull()?.state != 0) {
            completeHandler.invoke(Result.failure(GizOTAException.GIZ_SDK_OTA_DEVICE_BUSY_IN_UPGRADE))
            return
        }
        val preOtaResult = preCheckOta(otaFile, softVersion)
        val preCheckData = preOtaResult.getOrNull()
        if (preOtaResult.isSuccess && preCheckData?.state == PreOTAParser.State.SUCCESS) {
            // The device reports how many bytes it already holds. The MD5 of that many leading
            // bytes of the local file, as hex, is compared with the device's processedCrc32 value
            // to decide whether resuming is allowed.
            val myMd5 = otaFile.getMd5(preCheckData.processedLen).toHexString()
            val deviceMd5 = preCheckData.processedCrc32
            var startPosition = preCheckData.processedLen.toULong()
            // With processedLen 0, no check is made and sending starts at 0. With processedLen
            // 4096 and differing hashes, sending restarts at 0 and the device is told to reset its
            // position. That reply is not examined.
            if (startPosition != 0UL && myMd5 != deviceMd5) {
                GizLog.logger.w("Crc error, try reset ota position")
                startPosition = 0UL
                resetOtaPosition(0)
            }
            otaManager.OTAStart = startPosition
            // Only element 0 of each list returned by next() is sent below. The chunk size comes
            // from the device's packageMaxLen.
            otaManager.OTAPackageSize = 1u
            otaManager.updateMtu(preCheckData.packageMaxLen)
            // 设备锁标记
            var isLock = false
            // 等待设备解锁job
            val waitLockJob = moduleScope.launch(Dispatchers.IO) {
                // This job collects 0x52 notifications until it is cancelled. A successful one
                // with state 0 clears isLock, which lets the send loop continue.
                runCatching {
                    receiveCommandStream()
                        .filterDeviceCommand(0x52)
                        .mapToDeviceParser(AwaitNotiParser::class.java)
                        .collect {
                            if (it.isSuccess && it.getOrNull()!!.state == 0) {
                                isLock = false
                            }
                        }
                }
            }
            // 等待设备返回升级状态job
            val waitTimeoutJob = moduleScope.launch(Dispatchers.IO) {
                // This job is launched before the transfer starts, so its ten-minute window covers
                // sending as well as verification. It is the only place where completeHandler
                // reports the device's final result.
                waitCmdWithTimeout(
                    OtaCompleteParser::class.java,
                    cmd = intArrayOf(0x50),
                    timeout = 10 * 60 * 1000,
                ).onSuccess {
                    // Any state other than SUCCESS forwards the parser's error. The code assumes
                    // that error is set whenever the state is not SUCCESS.
                    if (it.state == OtaCompleteParser.State.SUCCESS) {
                        // 升级成功，所以进度为100
                        progress = 100
                        // 结束后通知完成
                        processHandler.invoke(
                            OTAProgressData(
                                progress,
                                OTAEvent.GizOTAEventFinish
                            )
                        )
                        completeHandler.invoke(Result.success(Unit))
                    } else {
                        // 升级失败，回调异常
                        completeHandler.invoke(
                            Result.failure(
                                it.error!!
                            )
                        )
                    }
                }.onFailure {
                    // 失败，回调异常
                    completeHandler.invoke(
                        Result.failure(
                            it
                        )
                    )
                }
            }


            // The packet number resumes from the byte offset. For example, start 1000 with mtu 240
            // gives ceil(4.17) = 5.
            var packageNum =
                ceil(otaManager.start.toDouble() / otaManager.mtu).toInt()
            var otaPackage: List<ByteArray>? = otaManager.next()
            // With progress at 15, this leaves 85 points to be spread over the transfer.
            val otaProgressPercentage = 100 - progress
            // When a write fails without the WAITING_TO_SEND state, the same package is sent
            // again, because otaPackage and packageNum advance only on SUCCESS; six such sends in
            // a row end the upgrade.
            var retryCount = 0
            while (otaPackage != null) {
                // While the device has asked to wait, the loop checks again every second without
                // sending anything.
                if (isLock) {
                    delay(1000)
                    continue
                }

                // Progress is 15 plus the transferred share of the 85 points. It is held at 99 so
                // that 100 is only reported when the device confirms success.
                val currentProgress = progress + otaManager.calcRemainingPercentage(otaProgressPercentage)
                processHandler.invoke(
                    OTAProgressData(
                        if (currentProgress >= 100) 99 else currentProgress,
                        OTAEvent.GizOTAEventTransferring
                    )
                )
                val otaResult = writeCommandWithCallback<OTADataParser>(
                    OTADataParser().apply {
                        pack(
                            otaPackage[0],
                            packageNum
                        )
                    },
                    timeout = 3000
                )
                val otaState = otaResult.getOrNull()
                if (otaResult.isSuccess && otaState?.state == OTADataParser.State.SUCCESS) {
                    otaPackage = otaManager.next()
                    packageNum++
                    retryCount = 0
                } else if (otaState?.state == OTADataParser.State.WAITING_TO_SEND) {
                    // The device cannot accept data yet. The package is kept, and isLock stays set
                    // until the 0x52 job sees state 0.
                    isLock = true
                    retryCount = 0
                } else if (++retryCount >= 6) {
                    // Both background jobs are cancelled so that neither a late result nor the
                    // collector outlives the failed upgrade.
                    waitLockJob.cancel()
                    waitTimeoutJob.cancel()
                    completeHandler.invoke(Result.failure(GizOTAException.GIZ_SDK_OTHERWISE))
                    return
                }
            }
            // 发送完成后，等待设备返回升级状态
            processHandler.invoke(
                OTAProgressData(
                    99,
                    OTAEvent.GizOTAEventVerification
                )
            )
            // After all data is sent, this function waits for the device's result report or the
            // ten-minute timeout. The lock collector never ends by itself, so it must be cancelled
            // here.
            waitTimeoutJob.join()
            waitLockJob.cancel()
        } else {
            // A failed request forwards its exception. A SUCCESS-less reply forwards the parser's
            // error, which the code assumes is set.
            if (preOtaResult.isFailure) {
                completeHandler.invoke(
                    Result.failure(
                        preOtaResult.exceptionOrNull()!!
                    )
                )
            } else {
                completeHandler.invoke(
                    Result.failure(
                        preCheckData?.error!!
                    )
                )
            }
        }
    }.onFailure {
        // Failure of the cloud version check is passed straight through.
        completeHandler.invoke(Result.failure(it))
    }
}

/**
 * V5 protocol flow. The device supplies the resume offset and the batch size, and each batch is
 * confirmed by one receive report instead of per-chunk replies.
 */
internal suspend fun GizBleDeviceHandler._startUpgradeV5(
    firmwareType: GizOTAFirmwareType,
    processHandler: (OTAProgressData) -> Unit,
    completeHandler: (Result<Unit>) -> Unit
) {
    GizLog.logger.i("start Upgrade V5 device")
    var progress = 0
    processHandler.invoke(
        OTAProgressData(
            progress,
            OTAEvent.GizOTAEventCheckingDeviceVersion
        )
    )
    checkUpdate(firmwareType).onSuccess { updateInfo ->
        GizLog.logger.i("get device version success $updateInfo")
        if (updateInfo.downloadUrl.isEmpty()) {
            completeHandler.invoke(Result.failure(GizOTAException.GIZ_SDK_OTA_FIRMWARE_IS_LATEST))
            return
        }
        progress += 5
        processHandler.invoke(
            OTAProgressData(
                progress,
                OTAEvent.GizOTAEventDownloading
            )
        )
        val softVersion = updateInfo.softVersion
        val otaManager = OTAManager(
            GizSDKManagerImpl.applicationContext,
            associatedDevice[DeviceAttribute.DeviceId] as String,
            firmwareType,
            updateInfo.hardVersion,
            softVersion
        )
        val otaFile = otaManager.downloadFile(updateInfo.downloadUrl)
        progress += 10
        processHandler.invoke(
            OTAProgressData(
                progress,
                OTAEvent.GizOTAEventTransferring
            )
        )
        if (otaFile == null) {
            completeHandler.invoke(Result.failure(GizOTAException.GIZ_SDK_OTA_FIRMWARE_DOWNLOAD_FAILED))
            return
        }
        GizLog.logger.i("get ota file success")
        // The length is narrowed to UInt for the packet. The device's answer decides both
        // permission to upgrade and the resume point.
        queryDeviceUpdateStateV5(
            firmwareType,
            otaManager.softVersion,
            otaFile.length().toUInt(),
            otaFile.calculateCRC32()
        ).onSuccess { state ->
            if (!state.allowUpgrade) {
                completeHandler.invoke(Result.failure(GizCtrlException.GIZ_SDK_DEVICE_NOT_READY))
                return
            }
            GizLog.logger.i("device allow upgrade devices")
            // Resumes at the byte count the device already holds, with batches of the size the
            // device asks for.
            otaManager.OTAStart = state.lastTransferBytes.toULong()
            otaManager.OTAPackageSize = state.numTransmitPackages
            // 最大进度与当前进度差值
            val otaProgressPercentage = 100 - progress
            // 等待设备返回升级状态job
            val waitTimeoutJob = moduleScope.launch(Dispatchers.IO) {
                // This waits for the REPORT_OTA_RES command for up to ten minutes. It is launched
                // before sending so that it is already listening when the end signal below is
                // answered.
                waitCmdWithTimeoutV5<OTAComplateV5>(
                    OTAComplateV5::class.java,
                    cmd = intArrayOf(DeviceCommandConstantV5.REPORT_OTA_RES.commandCode),
                    timeout = 10 * 60 * 1000,
                ).onSuccess {
                    if (it.isSuccess()) {
                        // 升级成功，所以进度为100
                        progress = 100
                        // 结束后通知完成
                        processHandler.invoke(
                            OTAProgressData(
                                progress,
                                OTAEvent.GizOTAEventFinish
                            )
                        )
                        completeHandler.invoke(Result.success(Unit))
                    } else {
                        // 升级失败，回调异常
                        completeHandler.invoke(
                            Result.failure(
                                it.error!!
                            )
                        )
                    }
                }.onFailure {
                    // 失败，回调异常
                    completeHandler.invoke(
                        Result.failure(
                            it
                        )
                    )
                }
            }
            var otaPackage: List<ByteArray>? = otaManager.next()
            var retryCount = 0
            while (otaPackage != null) {

                // The progress value here is not held below 100, unlike in the legacy flow.
                val currentProgress = progress + otaManager.calcRemainingPercentage(otaProgressPercentage)
                processHandler.invoke(
                    OTAProgressData(
                        currentProgress,
                        OTAEvent.GizOTAEventTransferring
                    )
                )
                // Each chunk is tagged with its index and the batch size so the device can
                // reassemble the batch. The writes do not wait for replies and are spaced 50 ms
                // apart.
                otaPackage.forEachIndexed { subIndex, bytes ->
                    writeV5Data(
                        OTADataV5(CURRENT_BLUETOOTH_MTU).also {
                            it.pack(snManageV5.snValue.toUInt(), subIndex, otaPackage.size, bytes)
                        },
                        characteristic = gattV5Characteristic,

                    )
                    delay(50)
                }
                // One 0x24 reply acknowledges the whole batch, and its receivedDataLength becomes
                // the next start, so the device decides where the following batch begins. On a
                // timeout, otaPackage is unchanged and the same batch is resent, up to six times in
                // a row.
                waitCmdWithTimeoutV5<OTADataV5>(
                    OTADataV5::class.java,
                    cmd = intArrayOf(DeviceCommandConstantV5.REPORT_OTA_RECV_INFO.commandCode),
                    timeout = 5000,
                ).onSuccess {
                    // The device's receivedDataLength becomes the next start, so a partly received
                    // batch is resent from the device's own offset.
                    otaManager.OTAStart = it.receivedDataLength.toULong()
                    otaPackage = otaManager.next()
                    retryCount = 0
                }.onFailure {
                    GizLog.logger.w("send ota data timeout")
                    if (++retryCount >= 6) {
                        // Only the result job exists in this flow, and it is cancelled so that no
                        // second callback follows this failure.
                        waitTimeoutJob.cancel()
                        completeHandler.invoke(Result.failure(it))
                        return
                    }
                }
            }
            // Signals the end of the data without waiting for a reply. The device's verdict
            // arrives through the result job started above.
            writeV5Data(
                OTAComplateV5(CURRENT_BLUETOOTH_MTU).also {
                    it.pack(snManageV5.snValue.toUInt())
                },
                characteristic = gattV5Characteristic,
            )
            // Returns only after the result job has called completeHandler with success, the
            // device's error or a timeout.
            waitTimeoutJob.join()
        }.onFailure {
            // A failed query reply ends the upgrade before any data is sent.
            completeHandler.invoke(Result.failure(it))
        }
    }.onFailure {
        // Failure of the cloud version check is passed straight through.
        completeHandler.invoke(Result.failure(it))
    }
}
