/*
 * Keeps string tokens in private SharedPreferences, encrypted with an RSA key pair that lives in
 * the Android keystore under one fixed alias. init creates the pair only when loadKeyPair finds
 * none. save encrypts with the public key and stores the result as Base64, get decodes and
 * decrypts it with the private key, and delete drops an entry without touching the key. Failures
 * are logged and become a no-op or a null result. Keys are only generated on API 23 and above.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.gizwits.smart.sdk.log.GizLog
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import javax.crypto.Cipher

/**
 * Holds no cached key: every method reloads the pair from the keystore by alias.
 */
object KeyStoreHelper {
    private const val MY_KEY = "SDK_V5_KEYSTORE"
    private const val MY_PREFS = "SDK_V5_PREFS"
    private const val ANDROID_KEYSTORE_PROVIDER = "AndroidKeyStore"

    // Function to initialize the keystore
    fun init() {
        if (loadKeyPair() == null) {
            generateKeyPair()
        }
    }

    // Generate a key pair in the Android keystore
    fun generateKeyPair() {
        // KeyGenParameterSpec needs API 23. Below that no pair is created, so save and get later
        // find no key and log it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val keyPairGenerator =
                    KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_RSA,
                        ANDROID_KEYSTORE_PROVIDER
                    )
                val keyGenParameterSpec =
                    KeyGenParameterSpec.Builder(
                        MY_KEY,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .setKeySize(2048)
                        .setUserAuthenticationRequired(false)
                        .build()

                keyPairGenerator.initialize(keyGenParameterSpec)
                // The returned pair is not kept, because the keystore stores it under MY_KEY and
                // later calls look it up by that alias.
                keyPairGenerator.generateKeyPair()
                loadKeyPair()
            } catch (e: Exception) {
                GizLog.logger.e("Error generating key pair: ${e.message}")
            }
        }
    }


    // Load the key pair from the keystore
    fun loadKeyPair(): KeyPair? {
        try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER).apply { load(null) }
            // This returns null when the alias is absent, which leads to the null result below.
            val privateKey = keyStore.getKey(MY_KEY, null) as PrivateKey?
            val publicKey = keyStore.getCertificate(MY_KEY)?.publicKey
            return if (privateKey != null && publicKey != null) {
                KeyPair(publicKey, privateKey)
            } else null
        } catch (e: Exception) {
            GizLog.logger.e("Error loading key pair: ${e.message}")
            return null
        }
    }

    // Function to save the token in preferences after encrypting it
    fun save(context: Context, keyString: String, token: String) {
        val keyPair = loadKeyPair() ?: run {
            GizLog.logger.e("KeyPair not available, cannot save token")
            return
        }

        try {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
                init(Cipher.ENCRYPT_MODE, keyPair.public)
            }
            // Both this call and the String constructor in get use the platform default charset,
            // so a round trip gives back the same text.
            val encryptedToken = cipher.doFinal(token.toByteArray())
            val sharedPreferences = context.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE)
            sharedPreferences.edit().apply {
                // The ciphertext is Base64-encoded because SharedPreferences only holds strings.
                putString(keyString, Base64.encodeToString(encryptedToken, Base64.DEFAULT))
                apply()
            }
        } catch (e: Exception) {
            GizLog.logger.e("Error saving token: ${e.message}")
        }
    }

    // Function to get the token from preferences
    fun get(context: Context, keyString: String): String? {
        val keyPair = loadKeyPair() ?: run {
            GizLog.logger.e("KeyPair not available, cannot retrieve token")
            return null
        }

        return try {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
                init(Cipher.DECRYPT_MODE, keyPair.private)
            }
            val tokenString =
                context.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE)
                    .getString(keyString, null)
                    ?: return null
            val encryptedToken = Base64.decode(tokenString, Base64.DEFAULT)
            // Decryption can fail if the stored value was encrypted under a different key pair.
            // The catch below then logs it and returns null.
            String(cipher.doFinal(encryptedToken))
        } catch (e: Exception) {
            GizLog.logger.e("Error retrieving token: ${e.message}")
            null
        }
    }

    // Function to delete the token from preferences
    fun delete(context: Context, keyString: String) {
        // This needs no key pair, so removal works even when the keystore has no key.
        context.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE)
            .edit().apply {
                remove(keyString)
                apply()
            }
    }
}
