/*
 * A suspending byte-array callback whose invoke returns without reading the data.
 */
package com.gizwits.smart.sdk.bluetooth

internal class ReceiveCommandStreamV5Handler() : suspend (ByteArray) -> Unit {
    override suspend fun invoke(data: ByteArray) {
    }
}
