/*
 * Hex and digest helpers: one turns a hex string into bytes, one turns bytes into lowercase hex,
 * and one computes an MD5 digest.
 */
package unnamed

import java.security.MessageDigest

fun String.hexStringToByteArray(): ByteArray {
    val len = this.length
    val data = ByteArray(len / 2)
    var i = 0
    while (i < len) {
        // Each pair of characters becomes one byte, high nibble first, so "1f" gives 0x1F.
        data[i / 2] = ((Character.digit(this[i], 16) shl 4) + Character.digit(this[i + 1], 16)).toByte()
        i += 2
    }
    return data
}

private fun ByteArray.toHexString(): String {
    return joinToString("") { "%02x".format(it) }
}

private fun ByteArray.md5(): ByteArray {
    val md = MessageDigest.getInstance("MD5")
    return md.digest(this)
}
