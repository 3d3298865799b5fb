// STAND-IN, not the Espressif ESP-Touch library (which is not served here). It replaces only the
// members the SDK calls and does a real send: the credentials, encoded as one datagram
//   [ssid length][ssid UTF-8][bssid length (0 or 6)][bssid bytes][password length][password UTF-8]
// (lengths one byte each; bssid "A0:56:B8:C5:B5:18" or "a056b8c5b518" as 6 raw bytes), go by UDP to
// the address in system property `esptouch.target` ("host:port", default 255.255.255.255:7001),
// every `esptouch.intervalMillis` (default 100) for `esptouch.durationMillis` (default 58000) or
// until interrupt(). Device replies are not awaited, so a finished window gives one unsuccessful,
// non-cancelled result and an interrupted one a cancelled result.
package com.espressif.iot.esptouch

import android.content.Context
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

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
        val (host, port) = System.getProperty("esptouch.target", "255.255.255.255:7001").let {
            it.substringBeforeLast(':') to it.substringAfterLast(':').toInt()
        }
        val intervalMillis = System.getProperty("esptouch.intervalMillis", "100").toLong()
        val durationMillis = System.getProperty("esptouch.durationMillis", "58000").toLong()
        val data = encode()
        val deadline = System.currentTimeMillis() + durationMillis
        DatagramSocket().use { socket ->
            socket.broadcast = broadcast
            val packet = DatagramPacket(data, data.size, InetAddress.getByName(host), port)
            while (!interrupted && System.currentTimeMillis() < deadline) {
                socket.send(packet)
                Thread.sleep(intervalMillis)
            }
        }
        val result = object : IEsptouchResult {
            override val isCancelled: Boolean = interrupted
            override fun toString() = "EsptouchResult(isCancelled=$isCancelled)"
        }
        return listOf(result)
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
