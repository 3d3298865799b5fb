package com.gizwits.smart.sdk.common

import com.gizwits.smart.sdk.GizUserManagerImpl

/**
 * Extension data sent after the Wi-Fi credentials, so the original fields stay unchanged. When
 * the device is to bind to the signed-in user, the string part is a NUL byte followed by the
 * user id (appended to the password; a NUL never occurs in a Wi-Fi passphrase, so the device
 * cuts the password there), and the byte part is the same id as type 0x01, one length byte, then
 * the UTF-8 id. Without binding, or with no signed-in user, both parts are empty.
 */
internal fun getWifiConfigAppendData(needBind: Boolean): Pair<String, ByteArray> {
    val userId = GizUserManagerImpl.userTokenStream.value?.userId
    if (!needBind || userId.isNullOrEmpty()) {
        return Pair("", byteArrayOf())
    }
    val userIdBytes = userId.toByteArray(Charsets.UTF_8)
    return Pair("\u0000" + userId, byteArrayOf(0x01, userIdBytes.size.toByte()) + userIdBytes)
}
