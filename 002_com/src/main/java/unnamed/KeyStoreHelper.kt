/*
 * Encrypts string values with one RSA key pair held in the Android keystore and keeps the Base64
 * ciphertext in private shared preferences. Call init before save or get so the key exists. Below
 * API 23 no key is created, and loadKeyPair keeps returning null.
 */
package unnamed

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey

import javax.crypto.Cipher

/**
 * Stores values in shared preferences, encrypted with an RSA key pair kept in the Android keystore.
 */
object KeyStoreHelper {
  private val ANDROID_KEYSTORE_PROVIDER = "AndroidKeyStore"
  private val MY_KEY = "SDK_V5_KEYSTORE"
  private val MY_PREFS = "SDK_V5_PREFS"

  /**
   * Generates a key only when loading fails, so repeated calls keep the existing key and stored
   * values stay readable.
   */
  fun init() {
    val keyPair = loadKeyPair()
    if (keyPair == null) {
      generateKeyPair()
    }
  }

  fun generateKeyPair() {

    // KeyGenParameterSpec needs API 23.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build
            .VERSION_CODES.M) {
      val keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA,
              ANDROID_KEYSTORE_PROVIDER)
      val builder = KeyGenParameterSpec.Builder(
              MY_KEY,
              KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
      )

      // This padding must match the "RSA/ECB/PKCS1Padding" cipher in save and get. A 2048-bit key
      // limits each token to 245 bytes (256 minus 11 bytes of padding).
      val spec = builder
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
              .setKeySize(2048)
              .setUserAuthenticationRequired(false)
              .build()
      keyPairGenerator.initialize(spec)
      keyPairGenerator.generateKeyPair()
      loadKeyPair()
    }
  }

  fun loadKeyPair(): KeyPair? {
    val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER)
    // The Android keystore is loaded with a null stream.
    keyStore.load(null)
    // A missing alias makes getKey return null, so the cast throws and the catch returns null.
    try {
      val privateKey = keyStore.getKey(MY_KEY, null) as PrivateKey
      val publicKey = keyStore.getCertificate(MY_KEY).publicKey
      return KeyPair(publicKey, privateKey)
    } catch (e: Exception) {
      return null
    }

  }

  fun save(context: Context, keyString: String, token: String) {
    val keyPair = loadKeyPair()
    val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    cipher.init(Cipher.ENCRYPT_MODE, keyPair?.public)
    val encryptedToken = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
    val sharedPreferences = context.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE)
    val editor = sharedPreferences.edit()
    // Preferences hold only strings, hence the Base64 encoding; apply writes in the background.
    editor.putString(keyString, Base64.encodeToString(encryptedToken, Base64.DEFAULT))
    editor.apply()
  }

  fun get(context: Context, keyString : String): String? {
    val keyPair = loadKeyPair()
    val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    cipher.init(Cipher.DECRYPT_MODE, keyPair?.private)

    val sharedPreferences = context.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE)

    // A missing entry returns null before anything is decrypted.
    val tokenString = sharedPreferences.getString(keyString, null) ?: return null


    val encryptedToken = Base64.decode(tokenString, Base64.DEFAULT)
    // Data encrypted under a different key fails here, and the exception leaves get.
    val decryptedToken = cipher.doFinal(encryptedToken)
    return String(decryptedToken, Charsets.UTF_8)
  }

  fun delete(context: Context, keyString: String) {
    val sharedPreferences = context.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE)
    val editor = sharedPreferences.edit()
    // Only the preference entry goes; the keystore key remains.
    editor.remove(keyString)
    editor.apply()
  }
}
