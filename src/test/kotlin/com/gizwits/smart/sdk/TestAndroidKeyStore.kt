/*
 * Registers a JCA provider offering a KeyStore type and an RSA KeyPairGenerator, and both read and
 * write one in-memory map from alias to KeyPair. Generating with a spec that carries an alias
 * stores the pair, and the KeyStore answers lookups from that map, wrapping each public key in a
 * minimal certificate. install must run before any getInstance call names this provider. Because
 * the map belongs to the object, keys stay across tests in the same JVM.
 */
package com.gizwits.smart.sdk

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

/**
 * The device's "AndroidKeyStore" for tests (Robolectric has none): the JCA KeyStore and the RSA
 * KeyPairGenerator that KeyStoreHelper asks for, keeping generated key pairs in memory for the life
 * of the JVM, as the device keeps them across app restarts.
 */
object TestAndroidKeyStore {
    private const val NAME = "AndroidKeyStore"
    /**
     * Shared by every Generator and Store instance. The concurrent map lets one thread generate
     * while another looks keys up, with no extra locking.
     */
    private val entries = ConcurrentHashMap<String, KeyPair>()

    fun install() {
        // The check by name makes repeat calls do nothing. addProvider puts the provider after the
        // existing ones, so getInstance("RSA") without a provider name still finds the JDK's own
        // generator first.
        if (Security.getProvider(NAME) == null) Security.addProvider(KeyStoreProvider())
    }

    private class KeyStoreProvider : Provider(NAME, "1.0", "test AndroidKeyStore") {
        init {
            // newInstance is overridden, so each KeyStore.getInstance gets a new Store built
            // directly rather than a class loaded by its name.
            putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Store()
            })
            // Each getInstance gets a new Generator with the default size and no alias.
            putService(object : Service(this, "KeyPairGenerator", "RSA", Generator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Generator()
            })
        }
    }

    /** Takes alias and size from a KeyGenParameterSpec (read reflectively: one provider serves every sandbox). */
    private class Generator : KeyPairGeneratorSpi() {
        /**
         * Null until initialize(spec) runs. A pair generated without an alias is returned but not
         * stored.
         */
        private var alias: String? = null
        /**
         * RSA modulus size in bits, used when no initialize call sets one.
         */
        private var size = 2048

        /**
         * Sets only the size and leaves any alias untouched.
         */
        override fun initialize(keysize: Int, random: SecureRandom?) {
            size = keysize
        }

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Both getters are called by reflection, so any spec class that exposes them works. A
            // spec without them throws NoSuchMethodException, and a null alias fails the String
            // cast.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            // A size of 0 or less keeps the current one. For example, -1 keeps 2048 unless
            // initialize(keysize) ran first.
            size = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: size
        }

        override fun generateKeyPair(): KeyPair {
            // Naming SunRsaSign makes the key material come from the JDK, so this lookup cannot
            // resolve back to this provider's own RSA generator.
            val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(size) }.generateKeyPair()
            // An alias that is used again replaces the earlier pair.
            alias?.let { entries[it] = pair }
            return pair
        }
    }

    private class Store : KeyStoreSpi() {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
        /**
         * Each call makes a new wrapper. Certificate.equals compares getEncoded bytes, so two
         * wrappers of one key still count as equal.
         */
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.let { PublicKeyCertificate(it.public) }
        /**
         * A one-element chain, or null when the alias is unknown.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Importing keys or certificates is refused, so entries come only from Generator.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        /**
         * Removing an unknown alias does nothing. A removed alias is gone for every Store, since
         * they all share the map.
         */
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        /**
         * Enumerates the map's live key set.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys)
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        /**
         * Matches by public-key equality. If several aliases hold one key, the first in map
         * iteration order wins.
         */
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.find { it.value.public == cert.publicKey }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        /**
         * Loading does nothing, so KeyStore.load(null) succeeds and the shared entries are already
         * there.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /**
     * Holds only a public key. getEncoded returns the key's encoding, and both verify methods
     * accept any key.
     */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) {}
        override fun verify(key: PublicKey, sigProvider: String) {}
        override fun toString() = "certificate of $key"
        override fun getPublicKey() = key
    }
}
