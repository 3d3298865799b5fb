/*
 * STAND-IN, test code only: one cloud-connected device, with the cloud's MQTT side for it, on a
 * local mosquitto started with stubs/mqtt-device/mosquitto.conf. It is written from the protocol
 * the SDK's code implies, not by calling the SDK's parser:
 * - Frame: the LAN device's (LanDeviceStub.frame): 00 00 00 03 | varint length of flag+cmd+payload
 *   (7 bits a byte, low group first, 0x80 = more) | flag 0 | cmd (2 bytes, big-endian) | payload. A
 *   "str" is a 2-byte big-endian byte count and its bytes.
 * - The app clients are learnt from the broker's log ($SYS/broker/log/N: "New client connected ...
 *   as <clientId> (..., u'2$<appId>$<uid>')"), as the cloud knows its clients. Each one gets, on
 *   ser2cli_res/<clientId>/<did>, the device's online state (cmd 0x0092: str mac, str passcode,
 *   1 byte online; retained, so it also reaches a client that subscribes later, and sent again
 *   every 2 s, as the SDK's collector of that topic may start after the retained copy arrived)
 *   and, when asked, bind events (cmd 0x010D: 1 byte bound, str did).
 * - Control arrives on app2dev/<did>/<clientId> as cmd 0x93: sn (4 bytes) + data-point payload.
 *   A write (action 0x01: flags over the writable attrs, then the writable part of the status
 *   block) is applied; write and read (0x02) are answered on dev2app/<did>/<clientId> with cmd
 *   0x94: the same sn, action 0x04 after a write or 0x03 after a read, and the whole status block.
 * - reportStatus() sends the status block on dev2app/<did> as cmd 0x93, sn 0, action 0x04.
 * The status block's layout comes from the product's data-point config: attrs[].position
 * {byte_offset, bit_offset, len, unit "bit"|"byte"}, flags in config order, attr i = bit i of the
 * flag bytes read as one big-endian number.
 */
package stubs.mqtt

import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.timerTask
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import stubs.lan.DataPointField
import stubs.lan.LanDeviceStub

class MqttDeviceStub(
    brokerUri: String,
    val did: String,
    val mac: String,
    val passcode: String,
    dataPointConfig: String,
) : AutoCloseable {

    private val attrs = DataPointField.parse(dataPointConfig)
    private val writable = attrs.filter { it.writable }
    private val status = ByteArray(attrs.maxOfOrNull { it.end } ?: 0)

    /** The app clients connected now, by client id. */
    val appClients: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @Volatile
    var online = true
        private set

    // Asynchronous: publishing from a message listener must not wait, or Paho's callback thread,
    // which completes the publish, would wait on itself.
    private val client = MqttAsyncClient(brokerUri, "dev$did", MemoryPersistence())

    private val announcer = Timer("mqtt-device-$did", true)

    /** Connects; start it before the SDK connects, so that no app client is missed. */
    fun start(): MqttDeviceStub {
        client.connect(MqttConnectOptions().apply { isCleanSession = true }).waitForCompletion()
        // A listener that throws would make Paho drop the connection, so errors are only printed.
        client.subscribe("\$SYS/broker/log/N", 0) { _, message -> runCatching { onBrokerLog(String(message.payload)) }.onFailure { it.printStackTrace() } }.waitForCompletion()
        client.subscribe("app2dev/$did/+", 0) { topic, message ->
            runCatching { onControl(topic.substringAfterLast('/'), message.payload) }.onFailure { it.printStackTrace() }
        }.waitForCompletion()
        announcer.schedule(timerTask { appClients.forEach { sendOnline(it) } }, 2000, 2000)
        return this
    }

    fun setOnline(isOnline: Boolean) {
        online = isOnline
        appClients.forEach { sendOnline(it) }
    }

    fun sendBindEvent(isBound: Boolean) {
        val payload = byteArrayOf(if (isBound) 1 else 0) + str(did)
        appClients.forEach { publish("ser2cli_res/$it/$did", LanDeviceStub.frame(0x010D, payload), false) }
    }

    fun reportStatus() {
        publish("dev2app/$did", LanDeviceStub.frame(0x93, int4(0) + byteArrayOf(0x04) + snapshot()), false)
    }

    /** The raw value of an attr: bits or big-endian bytes as the status block holds them. */
    fun valueOf(name: String): Long = synchronized(status) { attrs.first { it.name == name }.readRaw(status) }

    /** Sets an attr's raw value on the device and reports the new status. */
    fun setValue(name: String, raw: Long) {
        synchronized(status) { attrs.first { it.name == name }.writeRaw(status, raw) }
        reportStatus()
    }

    override fun close() {
        announcer.cancel()
        appClients.forEach { publish("ser2cli_res/$it/$did", ByteArray(0), true) }
        client.disconnect().waitForCompletion()
        client.close()
    }

    private fun onBrokerLog(line: String) {
        CONNECTED.find(line)?.let { match ->
            appClients += match.groupValues[1]
            sendOnline(match.groupValues[1])
        }
        GONE.find(line)?.let { match ->
            if (appClients.remove(match.groupValues[1])) publish("ser2cli_res/${match.groupValues[1]}/$did", ByteArray(0), true)
        }
    }

    private fun sendOnline(clientId: String) {
        val payload = str(mac) + str(passcode) + byteArrayOf(if (online) 1 else 0)
        publish("ser2cli_res/$clientId/$did", LanDeviceStub.frame(0x0092, payload), true)
    }

    private fun onControl(clientId: String, data: ByteArray) {
        val (cmd, payload) = LanDeviceStub.parseFrame(data) ?: return
        if (cmd != 0x93 || payload.size < 5) return
        val sn = payload.copyOfRange(0, 4)
        val dataPoint = payload.copyOfRange(4, payload.size)
        val action = when (dataPoint[0].toInt()) {
            0x01 -> { applyWrite(dataPoint); 0x04 }
            0x02 -> 0x03
            else -> return
        }
        publish("dev2app/$did/$clientId", LanDeviceStub.frame(0x94, sn + byteArrayOf(action.toByte()) + snapshot()), false)
    }

    private fun applyWrite(dataPoint: ByteArray) {
        val flags = dataPoint.copyOfRange(1, minOf(dataPoint.size, 1 + (writable.size + 7) / 8))
        val body = dataPoint.copyOfRange(1 + flags.size, dataPoint.size)
        synchronized(status) {
            writable.forEachIndexed { i, attr ->
                val flagIndex = flags.size - 1 - i / 8
                if (flagIndex < 0 || (flags[flagIndex].toInt() shr (i % 8)) and 1 == 0 || body.size < attr.end) return@forEachIndexed
                attr.copy(body, status)
            }
        }
    }

    private fun snapshot(): ByteArray = synchronized(status) { status.copyOf() }

    private fun publish(topic: String, payload: ByteArray, retained: Boolean) {
        client.publish(topic, MqttMessage(payload).apply { qos = 0; isRetained = retained })
    }

    companion object {
        private val CONNECTED = Regex("""New client connected from \S+ as (\S+) \(.*u'2\$""")
        private val GONE = Regex("""Client (\S+) (disconnected|closed its connection|has exceeded timeout)""")

        private fun str(value: String): ByteArray = value.toByteArray().let { int2(it.size) + it }
        private fun int2(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())
        private fun int4(value: Int) = byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())
    }
}
