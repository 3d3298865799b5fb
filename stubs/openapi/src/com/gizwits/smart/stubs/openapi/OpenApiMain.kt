/*
 * Stand-in for the cloud (OpenAPI), run as a process for README and the example: not the product's
 * code. Prints every request and every verification code it hands out to stdout.
 *
 *   --port N                 HTTPS port on 127.0.0.1 (default 8443)
 *   --app ID:SECRET          an application the SDK registers with (repeatable)
 *   --product KEY:SECRET     a product (repeatable)
 *   --datapoints KEY=FILE    the data-point config of a product (repeatable)
 *   --mqtt HOST:PORT         the MQTT broker named in every device's mqttInfo
 *   --device KEY:MAC:PASSCODE:DID  a device registered with the cloud, bindable with its passcode (repeatable)
 *   --trust-store FILE       writes the certificate as a PKCS12 trust store (password "changeit") for
 *                            the client JVM: -Djavax.net.ssl.trustStore=FILE -Djavax.net.ssl.trustStorePassword=changeit
 */
@file:JvmName("OpenApiMain")

package com.gizwits.smart.stubs.openapi

import java.io.File

fun main(args: Array<String>) {
    var port = 8443
    val setup = mutableListOf<(OpenApiServer) -> Unit>()
    var trustStore: File? = null
    var i = 0
    fun value(): String = args.getOrNull(++i) ?: error("${args[i - 1]} needs a value")
    while (i < args.size) {
        when (val arg = args[i]) {
            "--port" -> port = value().toInt()
            "--app" -> value().split(":", limit = 2).let { (id, secret) -> setup += { it.addApp(id, secret) } }
            "--product" -> value().split(":", limit = 2).let { (key, secret) -> setup += { it.addProduct(key, secret) } }
            "--datapoints" -> value().split("=", limit = 2).let { (key, file) -> setup += { it.putDataPointConfig(key, File(file).readText()) } }
            "--mqtt" -> value().split(":").let { (host, p) -> setup += { it.setMqttBroker(host, p.toInt()) } }
            "--device" -> value().split(":").let { (key, mac, passcode, did) -> setup += { it.deviceRegisters(key, mac, null, passcode, did = did) } }
            "--trust-store" -> trustStore = File(value())
            else -> error("unknown argument $arg")
        }
        i++
    }
    val server = OpenApiServer(port)
    setup.forEach { it(server) }
    server.start(trustInThisJvm = false)
    trustStore?.let { println("[openapi] trust store: ${StandInTls.writeTrustStore(it).absolutePath} (password ${StandInTls.PASSWORD})") }
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
