/*
 * Builds and parses AES-encrypted device registration strings and derives a device random code,
 * with no state shared between calls. calculateRandomCode turns the ssid, password and optional
 * serial into an MD5 key, encrypts the padded product key with it and hashes the result.
 * packRegiseterCode encrypts a query-style string with the product secret as uppercase hex.
 * unPackRegiseterCode decrypts a hex reply with the same secret, trims it with removePadding and
 * splits it into did/passcode records.
 */
package unnamed

import com.gizwits.smart.sdk.extend.toHexString
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object RequestTool {
    /**
     * 设备连接，获取随机数
     */
     fun calculateRandomCode(ssid: String, password:String, productKey: String, sn: UInt?) : String {
        var pkString = productKey
        // Appends '0' characters until the key is 32 chars, e.g. "abc" gains 29 zeros, so
        // NoPadding gets whole 16-byte blocks; longer keys are kept as is.
        while (pkString.length < 32) {
            pkString += "0"
        }
        var snString = ""
        if (sn != null) {
            // Formats the serial as 8 lowercase hex digits, e.g. 255 gives "000000ff"; a null
            // serial adds nothing to the key material.
            val value = sn.toLong() and 0xFFFFFFFFL
            snString = String.format("%08x", value)
        }
        val messageDigest = MessageDigest.getInstance("MD5")
        // MD5 yields 16 bytes, which serve as an AES-128 key.
        val aesKey = messageDigest.digest((ssid + password + snString).toByteArray())
        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"))
        var encrypted = cipher.doFinal(pkString.toByteArray())
        // Only the first two 16-byte blocks are passed on to the final MD5.
        if (encrypted.size > 32) {
            encrypted = encrypted.copyOf(32)
        }
        return messageDigest.digest(encrypted).toHexString()
    }

    /**
     * 添加用户绑定设备
     */
    fun packRegiseterCode(isReset: Boolean, mac: String,
                           passcode: String, gwDid: String?, productSecret: String
        ): String? {
        var dataStr = "is_reset=${if (isReset) 1 else 0}&mac=${mac}&passcode=${passcode}"

        if (gwDid != null) {
            dataStr += "&gw_did=${gwDid}"
        }
        val key = productSecret.hexStringToByteArray()

        val srcs = dataStr.toByteArray()
        val encrypted: ByteArray
        try {
            val aes = Cipher.getInstance("AES/ECB/PKCS7Padding")
            aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
            encrypted = aes.doFinal(srcs)
        } catch (e: Exception) {
            // Any cipher failure, such as a key that is not 16, 24 or 32 bytes, returns null
            // instead of throwing.
            return null
        }
        // Each byte becomes two hex digits, then uppercased, e.g. 0x0a gives "0A".
        return encrypted.joinToString("") { String.format("%02x", it) }.uppercase()
    }

    private object AES {
        fun encrypt(key: ByteArray, data: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/ECB/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
            return cipher.doFinal(data)
        }

        fun decrypt(key: ByteArray, data: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/ECB/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
            return cipher.doFinal(data)
        }
    }

    /**
     * 去除内容里面的重复补位内容
     */
    fun removePadding(data: ByteArray): ByteArray {
        val aesBlockLength = 16
        var readed = 0;
        var repeated = 1;
        var nextHex = ""
        var previousHex = ""
        val stringData = data.decodeToString()

        // Moves readed to the largest multiple of 16 not above the data size, e.g. 40 gives 32.
        while (readed + aesBlockLength <= data.size) {
            readed += aesBlockLength
        }
        // 处理最后一个数据块
        for (i in 0 until (aesBlockLength-2) / 2) {
            previousHex = stringData.substring(readed - (i + 1) * 2, readed - i * 2);
            nextHex = stringData.substring(readed - (i + 2) * 2, readed - (i + 1) * 2);

            if (previousHex == nextHex) {
                repeated++
            } else {
                break;
            }
        }
        // Example: a block ending in three equal pairs gives repeated 3, so 32 becomes 26.
        readed -= repeated * 2

        return data.copyOfRange(0, readed);

    }

    /**
     * 解析设备添加绑定结果
     */
    fun unPackRegiseterCode(data: ByteArray, productSecret: String) : UnPackRegisterDeviceRes {
        val utf8String = data.decodeToString()

        //AES算法
        val aesKey = productSecret.hexStringToByteArray()
        val bodyBytes = utf8String.hexStringToByteArray()
        // NoPadding decryption needs the body length to be a multiple of 16 bytes.
        val resDecrypted = AES.decrypt(aesKey, bodyBytes)
        val resString = String(removePadding(resDecrypted));

        var newData = arrayListOf<RegisterDeviceInfo>()
        // Records are split on commas and fields on '&'; an absent field stays an empty string.
        resString.split(",").forEach {
            val parts = it.split("&")
            var did = ""
            var passcode = ""
            parts.forEach {part ->
                if (part.contains("did=")) {
                    did = part.replace("did=", "")
                } else if (part.contains("passcode=")) {
                    passcode = part.replace("passcode=", "")
                }
            }
            newData.add(RegisterDeviceInfo(did, passcode))
        }


        // Every parsed record is listed as a success; the failed list is always empty.
        return UnPackRegisterDeviceRes(emptyList(), newData)
    }
}
