/*
 * Stand-in for the cloud (OpenAPI), TLS part: not the product's code. Makes the stand-in's
 * self-signed certificate (RSA 2048, IP SAN 127.0.0.1) once per JVM with the JDK's keytool, serves it,
 * and lets a client JVM trust it (javax.net.ssl.trustStore plus the JVM's default SSLContext).
 */
package com.gizwits.smart.stubs.openapi

import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object StandInTls {
    const val PASSWORD = "changeit"
    private const val ALIAS = "openapi-stand-in"

    private val dir: File by lazy {
        Files.createTempDirectory("openapi-stand-in-tls").toFile().apply { deleteOnExit() }
    }

    /** PKCS12 key store holding the server's key and certificate, made at first use. */
    val keyStoreFile: File by lazy {
        val file = File(dir, "server.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=127.0.0.1, O=OpenAPI stand-in",
            "-ext", "san=ip:127.0.0.1,dns:localhost",
            "-keystore", file.path, "-storetype", "PKCS12",
            "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0 && file.isFile) { "keytool failed: $output" }
        file.deleteOnExit()
        file
    }

    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance("PKCS12").apply { keyStoreFile.inputStream().use { load(it, PASSWORD.toCharArray()) } }
    }

    val certificate: X509Certificate
        get() = keyStore.getCertificate(ALIAS) as X509Certificate

    /** A PKCS12 trust store holding only the stand-in's certificate (password [PASSWORD]). */
    val trustStore: KeyStore by lazy {
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry(ALIAS, certificate)
        }
    }

    val trustStoreFile: File by lazy { writeTrustStore(File(dir, "trust.p12")).apply { deleteOnExit() } }

    fun writeTrustStore(file: File): File {
        file.outputStream().use { trustStore.store(it, PASSWORD.toCharArray()) }
        return file
    }

    /**
     * Server side, from the JVM's first provider: under Robolectric that is Conscrypt, and a SunJSSE
     * server there (SunJSSE's TLS over Conscrypt's ciphers) never finishes a handshake.
     */
    fun serverContext(): SSLContext {
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, PASSWORD.toCharArray())
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    /**
     * Makes this JVM's clients trust the stand-in: the trust-store properties (read by every new
     * TrustManagerFactory initialised with null, as OkHttp does for each client) and the default
     * SSLContext / HttpsURLConnection factory (used by URL.openConnection).
     */
    fun trustInThisJvm() {
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(trustStore)
        val context = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }
}
