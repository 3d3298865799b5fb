/*
 * Produces registration codes with AES in ECB mode. getRandomCode turns SSID plus password into a
 * key with md5(), encrypts pk, applies md5() again and returns hex; packRegiseterCode encrypts a
 * field string under productSecret into uppercase hex.
 */
package unnamed

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object RequestTool {
    fun getRandomCode(SSID: String, password: String, pk: String): String {
        val aesKey: ByteArray = (SSID + password).encodeToByteArray().md5()
        // NoPadding means pk's bytes must fill whole 16-byte blocks, or doFinal throws.
        var encrypted: ByteArray = AES.encrypt(aesKey, pk.encodeToByteArray())
        encrypted = encrypted.md5()
        return encrypted.toHexString()
    }

    fun packRegiseterCode(isReset: Boolean, mac: String, passcode: String, gwDid: String?, productSecret: String): String? {
        // With isReset true, mac "AA", passcode "123" and no gwDid, this is
        // "common_data:is_reset=1;data:mac=AA&passcode=123".
        var data = "common_data:is_reset=${if (isReset) 1 else 0};data:mac=$mac&passcode=$passcode"
        gwDid?.let {
            data += "&gw_did=$it"
        }
        val key: ByteArray = productSecret.encodeToByteArray()
        val srcs: ByteArray = data.encodeToByteArray()

        // Any failure here, such as a productSecret whose byte length is not a valid AES key size,
        // makes the method return null.
        val encrypted: ByteArray = try {
            val aes = Cipher.getInstance("AES/ECB/PKCS7Padding")
            val secretKeySpec = SecretKeySpec(key, "AES")
            aes.init(Cipher.ENCRYPT_MODE, secretKeySpec)
            aes.doFinal(srcs)
        } catch (e: Exception) {
            return null
        }

        // Each byte becomes two hex digits, so the padded ciphertext yields a multiple of 32
        // characters.
        return encrypted.joinToString("") { "%02x".format(it) }.uppercase()
    }

    // Trims the data to whole AES blocks, then strips a trailing run of repeated two-character groups.
    fun removePadding(data: ByteArray): ByteArray {
        val aesBlockLength = 16
        var readed = 0
        var repeated = 1
        val stringData = data.decodeToString()
        while (readed + aesBlockLength <= data.size) {
            readed += aesBlockLength
        }
        // Because repeated starts at 1, at least two characters are always cut; a string ending
        // "abXYXY" at readed gives repeated 2 and cuts four.
        for (i in 0 until (aesBlockLength - 2) / 2) {
            val substring1 = stringData.substring(readed - (i + 1) * 2, readed - i * 2)
            val substring2 = stringData.substring(readed - (i + 2) * 2, readed - (i + 1) * 2)
            if (substring1 == substring2) {
                repeated += 1
            } else {
                break
            }
        }
        readed -= repeated * 2

        return data.copyOfRange(0, readed)
    }

    fun unPackRegiseterCode(data: ByteArray, productSecret: String): UnPackRegisterDeviceRes {
        return UnPackRegisterDeviceRes(emptyList(), emptyList())
    }

    private object AES {
        fun encrypt(key: ByteArray, data: ByteArray): ByteArray {
            return Cipher.getInstance("AES/ECB/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
            }.doFinal(data)
        }

        fun decrypt(key: ByteArray, data: ByteArray): ByteArray {
            return Cipher.getInstance("AES/ECB/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
            }.doFinal(data)
        }
    }
}
