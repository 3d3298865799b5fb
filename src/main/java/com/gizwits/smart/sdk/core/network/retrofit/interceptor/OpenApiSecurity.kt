/*
 * Encrypts and decrypts request payloads with AES-CBC under the app secret, and builds HMAC-SHA256
 * signature headers. Ciphertext travels as Base64 of a 16-byte IV followed by the encrypted bytes,
 * and decryptOrOriginal reads that same layout back. The signing path hashes the plaintext body
 * with MD5 and signs a newline-joined string of request fields with HMAC. The object holds no
 * state between calls.
 */
package com.gizwits.smart.sdk.core.network.retrofit.interceptor

import com.google.gson.JsonParser
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object OpenApiSecurity {
    private const val IV_LENGTH = 16
    private const val AES_TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val HMAC_ALGORITHM = "HmacSHA256"

    // Result is Base64 of the IV followed by the AES-CBC ciphertext.
    fun encrypt(plaintext: String, appSecret: String, iv: ByteArray = randomIV()): String {
        require(iv.size == IV_LENGTH) { "IV must be $IV_LENGTH bytes" }

        val key = appSecret.toByteArray(Charsets.UTF_8)
        // The secret's UTF-8 bytes are used directly as the AES key, so a 32-character ASCII
        // secret selects AES-256; multibyte characters add to the length.
        require(key.size == 16 || key.size == 24 || key.size == 32) { "App secret must be a valid AES key" }

        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            IvParameterSpec(iv),
        )

        val encrypted = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        // The IV is prepended so that decryption can recover it from the first 16 bytes.
        return Base64.getEncoder().encodeToString(iv + encrypted)
    }

    // Returns the payload unchanged if it already looks like JSON or cannot be decrypted to JSON.
    fun decryptOrOriginal(payload: String, appSecret: String): String {
        val trimmed = payload.trim()
        // Empty or JSON-looking payloads are passed through without attempting a Base64 decode.
        if (trimmed.isEmpty() || trimmed.startsWith("{") || trimmed.startsWith("[")) {
            return payload
        }

        // Failed require checks, bad Base64, a wrong key or bad padding all throw inside
        // runCatching and yield the original payload.
        return runCatching {
            val decoded = Base64.getDecoder().decode(trimmed)
            // For example, 48 decoded bytes split into a 16-byte IV and 32 bytes (two blocks) of
            // ciphertext, while 40 bytes is rejected.
            require(decoded.size > IV_LENGTH && (decoded.size - IV_LENGTH) % IV_LENGTH == 0)

            val key = appSecret.toByteArray(Charsets.UTF_8)
            require(key.size == 16 || key.size == 24 || key.size == 32)

            val cipher = Cipher.getInstance(AES_TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                IvParameterSpec(decoded.copyOfRange(0, IV_LENGTH)),
            )
            val decrypted = String(cipher.doFinal(decoded.copyOfRange(IV_LENGTH, decoded.size)), Charsets.UTF_8)
            val json = JsonParser.parseString(decrypted)
            // Decrypted text that parses only as a JSON scalar, such as a number, is also
            // rejected.
            require(json.isJsonObject || json.isJsonArray)
            decrypted
        }.getOrDefault(payload)
    }

    fun createAntireplayHeaders(
        method: String,
        plaintextBody: String?,
        contentType: String,
        accept: String,
        date: String,
        pathAndParameters: String,
        timestamp: Long,
        nonce: String,
        appId: String,
        appSecret: String,
    ): Map<String, String> {
        // These four headers appear as name:value lines at the end of stringToSign, in this order.
        val signatureHeaders =
            "X-Gizwits-Ca-Timestamp,X-Gizwits-Ca-Nonce,X-Gizwits-Ca-Method,X-Gizwits-Application-Id"
        val stringToSign = buildString {
            append(method).append('\n')
            // With a null body this line is left out entirely, so the signed text has one fewer
            // line.
            plaintextBody?.let { append(md5Base64(it)).append('\n') }
            append(contentType).append('\n')
            append(accept).append('\n')
            append(date).append('\n')
            append(pathAndParameters).append('\n')
            append("X-Gizwits-Ca-Timestamp:").append(timestamp).append('\n')
            append("X-Gizwits-Ca-Nonce:").append(nonce).append('\n')
            append("X-Gizwits-Ca-Method:").append(HMAC_ALGORITHM).append('\n')
            append("X-Gizwits-Application-Id:").append(appId).append('\n')
        }

        return buildMap {
            put("X-Gizwits-Signature-Headers", signatureHeaders)
            put("X-Gizwits-Ca-Timestamp", timestamp.toString())
            put("X-Gizwits-Ca-Nonce", nonce)
            put("X-Gizwits-Ca-Method", HMAC_ALGORITHM)
            // This is the same digest that was signed above.
            plaintextBody?.let { put("Content-MD5", md5Base64(it)) }
            // The HMAC key is the raw UTF-8 secret, and unlike AES it has no length check.
            put("X-Gizwits-Ca-Signature", hmacSha256Base64(stringToSign, appSecret))
        }
    }

    internal fun md5Base64(input: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(input.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(digest)
    }

    private fun hmacSha256Base64(input: String, appSecret: String): String {
        val mac = Mac.getInstance(HMAC_ALGORITHM)
        mac.init(SecretKeySpec(appSecret.toByteArray(Charsets.UTF_8), HMAC_ALGORITHM))
        return Base64.getEncoder().encodeToString(mac.doFinal(input.toByteArray(Charsets.UTF_8)))
    }

    /**
     * A new SecureRandom is created on every call.
     */
    private fun randomIV(): ByteArray = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
}
