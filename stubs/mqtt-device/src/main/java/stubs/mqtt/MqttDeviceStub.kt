/*
 * STAND-IN, test code only: one cloud-connected device, with the cloud's MQTT side for it, on a
 * local mosquitto started with stubs/mqtt-device/mosquitto.conf. It is written from the protocol
 * the SDK's code implies, not by calling the SDK's parser:
 * - Frame: 00 00 00 03 | varint length of flag+cmd+payload (7 bits a byte, low group first, 0x80 =
 *   more) | flag 0 | cmd (2 bytes, big-endian) | payload. A "str" is a 2-byte big-endian byte count
 *   and its bytes.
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

import com.google.gson.JsonParser
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.timerTask
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class MqttDeviceStub(
    brokerUri: String,
    val did: String,
    val mac: String,
    val passcode: String,
    dataPointConfig: String,
) : AutoCloseable {

    private class Attr(val name: String, val writable: Boolean, val byteOffset: Int, val bitOffset: Int, val len: Int, val isBit: Boolean) {
        val end = byteOffset + if (isBit) 1 else len
        val mask = ((1 shl len) - 1) shl bitOffset
    }

    private val attrs = JsonParser.parseString(dataPointConfig).asJsonObject.getAsJsonArray("entities").flatMap { entity ->
        entity.asJsonObject.getAsJsonArray("attrs").map { it.asJsonObject }.map { attr ->
            val position = attr.getAsJsonObject("position")
            Attr(
                attr.get("name").asString,
                attr.get("type").asString == "status_writable",
                position.get("byte_offset").asInt,
                position.get("bit_offset")?.asInt ?: 0,
                position.get("len").asInt,
                position.get("unit")?.asString == "bit",
            )
        }
    }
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
        appClients.forEach { publish("ser2cli_res/$it/$did", frame(0x010D, payload), false) }
    }

    fun reportStatus() {
        publish("dev2app/$did", frame(0x93, int4(0) + byteArrayOf(0x04) + snapshot()), false)
    }

    /** The raw value of an attr: bits or big-endian bytes as the status block holds them. */
    fun valueOf(name: String): Long = synchronized(status) {
        val attr = attrs.first { it.name == name }
        if (attr.isBit) ((status[attr.byteOffset].toLong() and 0xFF) and attr.mask.toLong()) shr attr.bitOffset
        else (attr.byteOffset until attr.end).fold(0L) { acc, i -> (acc shl 8) or (status[i].toLong() and 0xFF) }
    }

    /** Sets an attr's raw value on the device and reports the new status. */
    fun setValue(name: String, raw: Long) {
        synchronized(status) {
            val attr = attrs.first { it.name == name }
            if (attr.isBit) {
                val bits = (raw.toInt() shl attr.bitOffset) and attr.mask
                status[attr.byteOffset] = ((status[attr.byteOffset].toInt() and attr.mask.inv()) or bits).toByte()
            } else {
                for (i in 0 until attr.len) status[attr.end - 1 - i] = (raw shr (8 * i)).toByte()
            }
        }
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
        publish("ser2cli_res/$clientId/$did", frame(0x0092, payload), true)
    }

    private fun onControl(clientId: String, data: ByteArray) {
        val (cmd, payload) = unframe(data) ?: return
        if (cmd != 0x93 || payload.size < 5) return
        val sn = payload.copyOfRange(0, 4)
        val dataPoint = payload.copyOfRange(4, payload.size)
        val action = when (dataPoint[0].toInt()) {
            0x01 -> { applyWrite(dataPoint); 0x04 }
            0x02 -> 0x03
            else -> return
        }
        publish("dev2app/$did/$clientId", frame(0x94, sn + byteArrayOf(action.toByte()) + snapshot()), false)
    }

    private fun applyWrite(dataPoint: ByteArray) {
        val flags = dataPoint.copyOfRange(1, minOf(dataPoint.size, 1 + (writable.size + 7) / 8))
        val body = dataPoint.copyOfRange(1 + flags.size, dataPoint.size)
        synchronized(status) {
            writable.forEachIndexed { i, attr ->
                val flagIndex = flags.size - 1 - i / 8
                if (flagIndex < 0 || (flags[flagIndex].toInt() shr (i % 8)) and 1 == 0 || body.size < attr.end) return@forEachIndexed
                if (attr.isBit) {
                    status[attr.byteOffset] = ((status[attr.byteOffset].toInt() and attr.mask.inv()) or (body[attr.byteOffset].toInt() and attr.mask)).toByte()
                } else {
                    body.copyInto(status, attr.byteOffset, attr.byteOffset, attr.end)
                }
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

        fun frame(cmd: Int, payload: ByteArray): ByteArray {
            var length = 3 + payload.size
            var varint = ByteArray(0)
            do {
                val group = length and 0x7F
                length = length shr 7
                varint += (if (length > 0) group or 0x80 else group).toByte()
            } while (length > 0)
            return byteArrayOf(0, 0, 0, 3) + varint + byteArrayOf(0) + int2(cmd) + payload
        }

        /** (cmd, payload) of a frame, or null when it has no frame header. */
        fun unframe(data: ByteArray): Pair<Int, ByteArray>? {
            if (data.size < 8 || !data.copyOfRange(0, 4).contentEquals(byteArrayOf(0, 0, 0, 3))) return null
            var index = 4
            var length = 0
            var shift = 0
            do {
                val b = data[index++].toInt() and 0xFF
                length = length or ((b and 0x7F) shl shift)
                shift += 7
            } while (b and 0x80 != 0 && index < data.size)
            val cmd = ((data[index + 1].toInt() and 0xFF) shl 8) or (data[index + 2].toInt() and 0xFF)
            val end = minOf(data.size, index + length)
            return cmd to data.copyOfRange(minOf(index + 3, end), end)
        }
    }
}
