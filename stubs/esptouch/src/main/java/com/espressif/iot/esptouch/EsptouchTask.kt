// STAND-IN, not the Espressif ESP-Touch library (which is not served here). It replaces only the
// members the SDK calls and does a real send: the credentials, encoded as one datagram
//   [ssid length][ssid UTF-8][bssid length (0 or 6)][bssid bytes][password length][password UTF-8]
// (lengths one byte each; bssid "A0:56:B8:C5:B5:18" or "a056b8c5b518" as 6 raw bytes), go by UDP to
// the address in system property `esptouch.target` ("host:port", default 127.0.0.1:7001: a device
// stand-in on this machine), every `esptouch.intervalMillis` (default 100) for
// `esptouch.durationMillis` (default 58000), until interrupt() or until as many devices as asked
// have answered. A device that joined the network answers to the sending socket, as ESP-Touch
// devices do, with 11 bytes: ssid length + password length (one byte), its MAC (6), its IPv4 (4).
// The result: one per answering device (successful), else one unsuccessful result, cancelled when
// interrupted.
package com.espressif.iot.esptouch

import android.content.Context
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

class EsptouchTask(
    private val apSsid: String,
    private val apBssid: String,
    private val apPassword: String,
    @Suppress("UNUSED_PARAMETER") context: Context,
) : IEsptouchTask {

    @Volatile
    private var interrupted = false
    private var broadcast = true

    override fun setPackageBroadcast(broadcast: Boolean) {
        this.broadcast = broadcast
    }

    override fun interrupt() {
        interrupted = true
    }

    override fun executeForResults(expectTaskResultCount: Int): List<IEsptouchResult> {
        val (host, port) = System.getProperty("esptouch.target", "127.0.0.1:7001").let {
            it.substringBeforeLast(':') to it.substringAfterLast(':').toInt()
        }
        val intervalMillis = System.getProperty("esptouch.intervalMillis", "100").toLong()
        val durationMillis = System.getProperty("esptouch.durationMillis", "58000").toLong()
        val data = encode()
        val deadline = System.currentTimeMillis() + durationMillis
        val answers = mutableListOf<IEsptouchResult>()
        DatagramSocket().use { socket ->
            socket.broadcast = broadcast
            socket.soTimeout = intervalMillis.toInt().coerceAtLeast(1)
            val packet = DatagramPacket(data, data.size, InetAddress.getByName(host), port)
            val answer = DatagramPacket(ByteArray(64), 64)
            while (!interrupted && answers.size < expectTaskResultCount && System.currentTimeMillis() < deadline) {
                socket.send(packet)
                try {
                    socket.receive(answer)
                } catch (e: SocketTimeoutException) {
                    continue
                }
                val bytes = answer.data.copyOf(answer.length)
                if (bytes.size == 11 && bytes[0].toInt() and 0xFF == (credentialsLength and 0xFF)) {
                    answers += result(false, bytes.copyOfRange(1, 7).joinToString("") { "%02x".format(it) })
                }
            }
        }
        return answers.ifEmpty { listOf(result(interrupted, null)) }
    }

    private val credentialsLength get() = apSsid.toByteArray(Charsets.UTF_8).size + apPassword.toByteArray(Charsets.UTF_8).size

    private fun result(cancelled: Boolean, bssid: String?) = object : IEsptouchResult {
        override val isCancelled: Boolean = cancelled
        override fun toString() = "EsptouchResult(isSuc=${bssid != null}, bssid=$bssid, isCancelled=$isCancelled)"
    }

    private fun encode(): ByteArray {
        val ssid = apSsid.toByteArray(Charsets.UTF_8)
        val hex = apBssid.replace(":", "")
        val bssid = if (hex.length == 12) hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray() else byteArrayOf()
        val password = apPassword.toByteArray(Charsets.UTF_8)
        return byteArrayOf(ssid.size.toByte()) + ssid + byteArrayOf(bssid.size.toByte()) + bssid +
            byteArrayOf(password.size.toByte()) + password
    }
}
