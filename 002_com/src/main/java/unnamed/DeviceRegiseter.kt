/*
 * Converts between hex text and bytes and computes MD5 digests; hex output gives two lowercase
 * digits per byte.
 */
package unnamed

import java.security.MessageDigest

private fun String.hexStringToByteArray() : ByteArray {

  val bytes = ByteArray(this.length / 2)

  var i = 0
  while (i < this.length) {
    val c1 = Character.digit(this[i].toInt(), 16) shl 4
    val c2 = Character.digit(this[i + 1].toInt(), 16)
    bytes[i / 2] = (c1 + c2).toByte()
    // Each pass consumes two hex digits, so "0aff" yields the two bytes 0x0a and 0xff.
    i++
    i++
  }
  return bytes
}

internal fun ByteArray.toHexString() = this.joinToString("") { String.format("%02x", it) }

internal fun ByteArray.md5(): ByteArray {
  val md = MessageDigest.getInstance("MD5")
  return md.digest(this)
}
