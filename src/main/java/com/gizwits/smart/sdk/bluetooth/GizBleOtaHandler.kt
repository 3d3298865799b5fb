/*
 * Runs Bluetooth firmware upgrades for a GizBleDeviceHandler in two protocol generations. Both
 * flows ask the cloud for a newer image and download it through OTAManager. They then ask the
 * device whether it may upgrade and from which byte offset to resume, and send OTAManager.next()
 * batches until it returns null, reporting transfer progress capped at 99. The final result comes
 * from a background job, kept in otaTimeoutJob, that waits up to ten minutes for the device's
 * completion command. onOtaFail reports failure and cancels that job and the older flow's lock
 * listener. startUpgradeV2 and startUpgradeV5 launch a block on the IO dispatcher and suspend
 * until it resumes the continuation.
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
import java.io.File
import kotlin.coroutines.suspendCoroutine
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sends the V5 query carrying the image's version, byte length and CRC32, and waits up to 2
 * seconds for the device's reply on the V5 characteristic. The reply, matched by its sequence
 * number, tells whether the upgrade is allowed and where to resume.
 */
suspend fun GizBleDeviceHandler.queryDeviceUpdateStateV5(
    firmwareType: GizOTAFirmwareType,
    version: String,
    length: UInt,
    crc32: ByteArray
): Result<CheckDeviceOtaStateV5> {
    // Without a module profile the result is a success with allowUpgrade false, not a failure, so
    // _startUpgradeV5 ends with GIZ_SDK_DEVICE_NOT_READY instead of passing on a transport error.
    moduleProfileStream.value ?: return Result.success(
        CheckDeviceOtaStateV5(CURRENT_BLUETOOTH_MTU).apply {
            allowUpgrade = false
        }
    )
    val parser = CheckDeviceOtaStateV5(CURRENT_BLUETOOTH_MTU)
    parser.pack(snManageV5.snValue.toUInt(), firmwareType, version, length, crc32)
    return writeV5CommandWithSnCallback(parser, CheckDeviceOtaStateV5::class.java, 2_000, gattV5Characteristic)
}

/**
 * 查询蓝牙设备是否允许升级
 */
suspend fun GizBleDeviceHandler.checkCanUpdate(firmwareType: GizOTAFirmwareType): Result<CheckCanOTAParser> {
    val parser = CheckCanOTAParser()
    parser.pack(firmwareType)
    return writeCommandWithCallback(parser, CheckCanOTAParser::class.java, intArrayOf(), 2_000)
}

/**
 * OTA前校验固件
 */
suspend fun GizBleDeviceHandler.preCheckOta(
    otaFile: File,
    softVersion: String
): Result<PreOTAParser> {
    val parser = PreOTAParser()
    // The cast throws if the device has no ProductKey attribute stored as a String.
    val productKey = associatedDevice[DeviceAttribute.ProductKey] as String
    val md5 = otaFile.getMd5(otaFile.length())
    val crc32 = otaFile.calculateCRC32()
    parser.pack(productKey, softVersion, md5, otaFile.length(), crc32)
    // The wait here is 4 seconds, twice that of the other queries. The reply carries how many
    // bytes the device already holds, a checksum of them, and the largest package length it
    // accepts.
    return writeCommandWithCallback(parser, PreOTAParser::class.java, intArrayOf(), 4_000)
}

/**
 * 重置ota位置
 */
suspend fun GizBleDeviceHandler.resetOtaPosition(position: Long): Result<ResetPositionParser> {
    val parser = ResetPositionParser()
    parser.pack(position)
    return writeCommandWithCallback(parser, ResetPositionParser::class.java, intArrayOf(), 2_000)
}

/**
 * 通知升级失败, 并取消监听任务
 */
fun GizBleDeviceHandler.onOtaFail(res: Result<Unit>) {
    // Failure goes to the stored otaCompleteHandler. Both background jobs are then cancelled so
    // neither keeps waiting on the device.
    otaCompleteHandler?.invoke(res)
    otaWaitLockJob?.cancel()
    otaTimeoutJob?.cancel()
}

/**
 * 获取最新的固件
 * 开始升级
 * 需要判断设备是否升级中, 以及上次的升级信息
 */
internal suspend fun GizBleDeviceHandler._startUpgrade(
    firmwareType: GizOTAFirmwareType,
    processHandler: (OTAProgressData) -> Unit,
    completeHandler: (Result<Unit>) -> Unit
) {
    // Progress runs as 0 while checking, 5 after the version check, and 15 after the download. The
    // remaining 85 points are spread over the transfer.
    var progressNum = 0
    processHandler(
        OTAProgressData(
            progressNum, OTAEvent.GizOTAEventCheckingDeviceVersion
        )
    )
    var res = checkUpdate(firmwareType)
    if (res.isFailure) {
        return onOtaFail(Result.failure(res.exceptionOrNull()!!))
    }
    // 获取到软件版本号
    val checkInfo = res.getOrThrow()
    // An empty download URL means the cloud has no newer image, so the upgrade stops as already up
    // to date.
    if (checkInfo.downloadUrl.isEmpty()) {
        return onOtaFail(Result.failure(GizOTAException.GIZ_SDK_OTA_FIRMWARE_IS_LATEST))
    }

    // 下载更新包, 进度5%
    progressNum += 5
    processHandler(OTAProgressData(progressNum, OTAEvent.GizOTAEventDownloading))

    val otaManager = OTAManager(
        GizSDKManagerImpl.applicationContext,
        associatedDevice[DeviceAttribute.DeviceId] as String,
        firmwareType,
        checkInfo.hardVersion,
        checkInfo.softVersion
    )
    var otaFile = otaManager.downloadFile(checkInfo.downloadUrl)
    // 下载更新包, 进度10%
    progressNum += 10
    processHandler(OTAProgressData(progressNum, OTAEvent.GizOTAEventTransferring))
    if (otaFile == null) {
        return onOtaFail(Result.failure(GizOTAException.GIZ_SDK_OTA_FIRMWARE_DOWNLOAD_FAILED))
    }

    val checkCanRes = checkCanUpdate(firmwareType)
    // The device must answer with state 0. A failed query and any other state are both reported as
    // busy in an upgrade.
    if (checkCanRes.isFailure || checkCanRes.getOrNull()?.state != 0) {
        return onOtaFail(Result.failure(GizOTAException.GIZ_SDK_OTA_DEVICE_BUSY_IN_UPGRADE))
    }

    val preOTARes = preCheckOta(otaFile, checkInfo.softVersion)
    if (preOTARes.isFailure) {
        return onOtaFail(Result.failure(preOTARes.exceptionOrNull()!!))
    }

    var preCheckData = preOTARes.getOrThrow()
    if (preCheckData.state != PreOTAParser.State.SUCCESS) {
        return onOtaFail(Result.failure(preCheckData.error!!))
    }
    // The device's value is compared with an MD5 of the first processedLen bytes of the local
    // file. Resuming is kept only if they match, so a device holding bytes from another image
    // restarts at offset 0.
    val myMd5 = otaFile.getMd5(preCheckData.processedLen).toHexString()
    val deviceMd5 = preCheckData.processedCrc32
    var startPosition = preCheckData.processedLen.toULong()
    if (startPosition != 0uL && myMd5 != deviceMd5) {
        GizLog.logger.w("Crc error, try reset ota position")
        startPosition = 0uL
        resetOtaPosition(0)
    }

    // 校验成功
    otaManager.setOTAStart(startPosition)
    // A package size of 1 makes next() return one package per call, which is why only element 0 is
    // packed below.
    otaManager.setOTAPackageSize(1u)
    otaManager.updateMtu(preCheckData.packageMaxLen)

    // 开启监听
    var isLock = false
    // isLock is set when the device answers WAITING_TO_SEND. This listener clears it once command
    // 82 arrives with state 0, letting the send loop continue.
    otaWaitLockJob = moduleScope.launch(Dispatchers.IO) {
        runCatching {
            // 82: AwaitNoti 命令
            receiveCommandStream().filterDeviceCommand(82)
                .mapToDeviceParser(AwaitNotiParser::class.java).collect { res ->
                    if (res.isSuccess && res.getOrNull()!!.state == 0) {
                        isLock = false
                    }
                }
        }
    }
    // 该产品不等待设备的升级完成通知, 发送完成后延时结束
    if (associatedDevice.productKey != "YOUR_PRODUCT_KEY") {
        // Every product key except the one compared here waits for the device's completion command
        // 80. That product instead finishes on a fixed 5 second delay after the transfer.
        otaTimeoutJob = moduleScope.launch(Dispatchers.IO) {
            // 80: OTA 完成命令
            waitCmdWithTimeout(
                OtaCompleteParser::class.java,
                intArrayOf(80),
                600_000, // 最大超时时间10min
            ).onSuccess {
                GizLog.logger.i("recv OtaCompleteParser")
                val state = it.state
                if (state == OtaCompleteParser.State.SUCCESS) {
                    progressNum = 100
                    processHandler(
                        OTAProgressData(
                            progressNum,
                            OTAEvent.GizOTAEventFinish
                        )
                    )
                    completeHandler(Result.success(Unit))
                } else {
                    GizLog.logger.i("recv OtaCompleteParser error")
                    completeHandler(Result.failure(it.error!!))
                }
            }.onFailure {
                completeHandler(Result.failure(it))
            }
        }
    }

    // The package number resumes from the start offset, rounded up. For example, a start of 1000
    // bytes with an mtu of 244 gives ceil(4.098) = 5.
    var packageNum = ceil(otaManager.start.toDouble() / otaManager.mtu).toInt()
    var currentOTAPackage = otaManager.next()
    val remainingProgress = 100 - progressNum
    // 防止固件错误, 设备一直锁定
    var retryCount = 0
    while (currentOTAPackage != null) {
        // While locked, the loop polls once a second and does not resend the current package.
        if (isLock) {
            delay(1000)
            continue
        }
        // If the computed value reaches 100, for example 15 + 85, it is held at 99. Only the
        // completion path may report 100.
        var currentProgress = otaManager.calcRemainingPercentage(remainingProgress) + progressNum
        if (currentProgress >= 100) {
            currentProgress = 99
        }
        processHandler(
            OTAProgressData(
                currentProgress,
                OTAEvent.GizOTAEventTransferring
            )
        )
        // 生成ota包
        val parser = OTADataParser()
        parser.pack(currentOTAPackage[0], packageNum)
        val sendRes = writeCommandWithCallback(
            parser,
            OTADataParser::class.java,
            intArrayOf(),
            3000
        )
        // SUCCESS advances to the next package. WAITING_TO_SEND counts as handled but keeps the
        // same package and sets the lock. That package is sent again once the lock clears.
        var isSuccess = false
        val sendResData = sendRes.getOrNull()
        if (sendRes.isSuccess) {
            if (sendResData!!.state == OTADataParser.State.SUCCESS) {
                isSuccess = true
                currentOTAPackage = otaManager.next()
                packageNum++
            } else if (sendResData.state == OTADataParser.State.WAITING_TO_SEND) {
                isSuccess = true
                isLock = true
            }
        }
        if (!isSuccess) {
            // Six failures in a row abort the upgrade. Failures one to five resend the same
            // package, and any handled reply resets the count.
            if (++retryCount >= 6) {
                return onOtaFail(Result.failure(GizOTAException.GIZ_SDK_OTHERWISE))
            }
            continue
        }
        retryCount = 0
    }

    // 发送完成, 99进度开始校验
    processHandler(OTAProgressData(99, OTAEvent.GizOTAEventVerification))
    // The lock listener is only needed while packages are being sent.
    otaWaitLockJob?.cancel()

    if (associatedDevice.productKey == "YOUR_PRODUCT_KEY") {
        delay(5000)
        progressNum = 100
        processHandler(OTAProgressData(progressNum, OTAEvent.GizOTAEventFinish))
        completeHandler(Result.success(Unit))
        otaTimeoutJob?.cancel()
    } else {
        // Joining makes this routine return only after the timeout job has called completeHandler,
        // or has been cancelled.
        otaTimeoutJob?.join()
    }
}


/**
 * Same outline as _startUpgrade, but the device sets both the resume offset and the batch size.
 * Each batch is acknowledged with the length received, and the end of transfer is announced with
 * an explicit completion command.
 */
internal suspend fun GizBleDeviceHandler._startUpgradeV5(
    firmwareType: GizOTAFirmwareType,
    processHandler: (OTAProgressData) -> Unit,
    completeHandler: (Result<Unit>) -> Unit
) {
    GizLog.logger.i("start Upgrade V5 device")
    var progressNum = 0
    processHandler(
        OTAProgressData(
            progressNum, OTAEvent.GizOTAEventCheckingDeviceVersion
        )
    )
    var res = checkUpdate(firmwareType)
    if (res.isFailure) {
        return onOtaFail(Result.failure(res.exceptionOrNull()!!))
    }
    // 获取到软件版本号
    val checkInfo = res.getOrThrow()
    GizLog.logger.i("get device version success $checkInfo")
    if (checkInfo.downloadUrl.length == 0) {
        return onOtaFail(Result.failure(GizOTAException.GIZ_SDK_OTA_FIRMWARE_IS_LATEST))
    }

    // 下载更新包, 进度5%
    progressNum += 5
    processHandler(OTAProgressData(progressNum, OTAEvent.GizOTAEventDownloading))

    val otaManager = OTAManager(
        GizSDKManagerImpl.applicationContext,
        associatedDevice[DeviceAttribute.DeviceId] as String,
        firmwareType,
        checkInfo.hardVersion,
        checkInfo.softVersion
    )
    var otaFile = otaManager.downloadFile(checkInfo.downloadUrl)
    // 下载更新包, 进度10%
    progressNum += 10
    processHandler(OTAProgressData(progressNum, OTAEvent.GizOTAEventTransferring))
    if (otaFile == null) {
        return onOtaFail(Result.failure(GizOTAException.GIZ_SDK_OTA_FIRMWARE_DOWNLOAD_FAILED))
    }
    GizLog.logger.i("get ota file success")

    // 查询设备是否可升级
    var state = queryDeviceUpdateStateV5(
        firmwareType,
        otaManager.softVersion,
        otaFile.length().toUInt(),
        otaFile.calculateCRC32()
    )
    if (state.isFailure) {
        return onOtaFail(Result.failure(state.exceptionOrNull()!!))
    }

    state.getOrThrow().apply {
        if (allowUpgrade.not()) {
            return onOtaFail(Result.failure(GizCtrlException.GIZ_SDK_DEVICE_NOT_READY))
        }
        GizLog.logger.i("device allow upgrade devices")
        // lastTransferBytes is the device's resume offset. numTransmitPackages sets how many
        // packages each next() batch holds.
        otaManager.setOTAStart(lastTransferBytes.toULong())
        otaManager.setOTAPackageSize(numTransmitPackages)
    }

    val remainingProgress = 100 - progressNum
    // Started before any data is written, so it is already waiting when the device reports the
    // upgrade result.
    otaTimeoutJob = moduleScope.launch(Dispatchers.IO) {
        // 38: OTA 完成命令
        waitCmdWithTimeoutV5(
            OTAComplateV5::class.java,
            DeviceCommandConstantV5.REPORT_OTA_RES.commandCode,
            timeoutInMillis = 600_000, // 最大超时时间10min
        ).onSuccess {
            if (it.isSuccess) {
                progressNum = 100
                processHandler(
                    OTAProgressData(
                        progressNum,
                        OTAEvent.GizOTAEventFinish
                    )
                )
                completeHandler(Result.success(Unit))
            } else {
                completeHandler(Result.failure(it.error!!))
            }
        }.onFailure {
            completeHandler(Result.failure(it))
        }
    }
    var currentOTAPackage = otaManager.next()
    // 防止设备一直不应答
    var retryCount = 0
    while (true) {
        val packages = currentOTAPackage ?: break
        // Capped at 99 as in V2: at the last batch next() has run past the file's end.
        val current = minOf(progressNum + otaManager.calcRemainingPercentage(remainingProgress), 99)
        processHandler(
            OTAProgressData(
                current,
                OTAEvent.GizOTAEventTransferring
            )
        )
        // Each package in the batch is sent with its index and the batch size, 50 ms apart. None
        // is acknowledged on its own; one receive report follows the whole batch.
        packages.forEachIndexed { index, bytes ->
            val parser = OTADataV5(CURRENT_BLUETOOTH_MTU)
            parser.pack(snManageV5.snValue.toUInt(), index, packages.size, bytes)
            writeV5Data(parser, gattV5Characteristic)
            delay(50)
        }
        // 36: OTA 数据应答命令
        waitCmdWithTimeoutV5(
            OTADataV5::class.java,
            DeviceCommandConstantV5.REPORT_OTA_RECV_INFO.commandCode,
            timeoutInMillis = 5_000,
        ).onSuccess {
            // The device's received length becomes the new start, so next() continues from what
            // the device acknowledged. On a timeout currentOTAPackage is unchanged and the whole
            // batch is sent again, up to six times in a row, as V2 retries a package.
            otaManager.setOTAStart(it.receivedDataLength.toULong())
            currentOTAPackage = otaManager.next()
            retryCount = 0
        }.onFailure {
            GizLog.logger.w("send ota data timeout")
            if (++retryCount >= 6) {
                return onOtaFail(Result.failure(it))
            }
        }
    }
    // Once next() returns null, this command tells the device the transfer is done. Its result
    // reaches completeHandler through the timeout job.
    val parser = OTAComplateV5(CURRENT_BLUETOOTH_MTU)
    parser.pack(snManageV5.snValue.toUInt())
    writeV5Data(parser, gattV5Characteristic)

    // Returns only after the timeout job has reported success, a device error or the 10 minute
    // timeout.
    otaTimeoutJob?.join()
}


/**
 * 升级 V2 设备, 升级完成或失败时返回结果
 */
internal suspend fun GizBleDeviceHandler.startUpgradeV2(
    firmwareType: GizOTAFirmwareType,
    processHandler: (OTAProgressData) -> Unit
): Result<Unit> = suspendCoroutine { continuation ->
    moduleScope.launch(Dispatchers.IO, block = StartUpgradeLaunchBlock(this, firmwareType, processHandler, continuation))
}

/**
 * 升级 V5 设备, 升级完成或失败时返回结果
 */
internal suspend fun GizBleDeviceHandler.startUpgradeV5(
    firmwareType: GizOTAFirmwareType,
    processHandler: (OTAProgressData) -> Unit
): Result<Unit> = suspendCoroutine { continuation ->
    moduleScope.launch(Dispatchers.IO, block = StartUpgradeV5LaunchBlock(this, firmwareType, processHandler, continuation))
}
