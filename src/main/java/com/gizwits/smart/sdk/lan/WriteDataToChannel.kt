/*
 * Suspends until every byte of data is written to the channel.
 */
package com.gizwits.smart.sdk.lan

import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully

/**
 * 异步写入数据到缓存发送通道
 */
internal suspend fun writeDataToChannel(cacheSendChannel: ByteWriteChannel, data: ByteArray) {
    cacheSendChannel.writeFully(data)
}
