package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstantV5

/**
 * V5 帧字段: byte0 低 5 位为 sn, byte1 低 7 位为指令, byte4 (负载首字节) 为业务指令.
 * 帧中没有该字节时返回 -1, 不匹配任何过滤条件.
 */
internal fun ByteArray.snOf(): Int = getOrNull(0)?.let { it.toInt() and 0x1F } ?: -1

internal fun ByteArray.commandOf(): Int = getOrNull(1)?.let { it.toInt() and 0x7F } ?: -1

internal fun ByteArray.businessCommandOf(): Int = getOrNull(4)?.let { it.toInt() and 0xFF } ?: -1

/**
 * 数据点指令: DEVICE_REPORT(0x01) 至 APP_REPLY(0x05)
 */
internal fun Int.isDeviceCommandForDp(): Boolean =
    this in DeviceCommandConstantV5.DEVICE_REPORT.commandCode..DeviceCommandConstantV5.APP_REPLY.commandCode
