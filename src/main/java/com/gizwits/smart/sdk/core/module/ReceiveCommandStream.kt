/*
 * Declares a file-private suspending function that takes a raw byte array.
 */
package com.gizwits.smart.sdk.core.module

private suspend fun receiveCommandStream(bytes: ByteArray) {
}
