/*
 * STAND-IN, NOT PRODUCT CODE. A LAN device for tests and the example, on loopback by default.
 *
 * It speaks the LAN protocol as the SDK's code reads it (008/009_lan, 002 GizBaseDeviceHandler,
 * 004 parser/GizCommandParser's documented layout), written on its own, without the SDK's parser:
 * - frame: 00 00 00 03 | length (varint, 7 bits a byte, low group first, counts flag + cmd +
 *   payload) | flag 00 | cmd (2 bytes, big-endian) | payload; "str" = 2-byte big-endian count + bytes.
 * - UDP 12414: 0x03 discovery -> 0x04 {str did, str mac, str productKey} to the sender; 0x01
 *   {str ssid, str password} -> 0x02 and 0x0100 {ssid, password, bssid, sn(4)} -> 0x0101 (Wi-Fi
 *   credentials, kept in [wifiCredentials]). Every [reportIntervalMillis] it sends an unsolicited
 *   0x05 {did, mac, productKey} to the SDK's report port 12416.
 * - Wi-Fi provisioning: a password may carry "\u0000<uid>" (the user to bind to), which the device cuts
 *   off. Given credentials (above, or by ESP-Touch/AirLink on UDP [airLinkPort]: one datagram
 *   [ssid length][ssid][bssid length][bssid][password length][password], lengths one byte), the device
 *   joins the network ([wifi] = the only ssid/password it can reach, null = any) after a moment and
 *   registers with the [cloud] stand-in under the random code it derives (OpenApiServer.randomCode
 *   from ssid, password, product key and sn when sent), bound to the uid when one came; to AirLink it
 *   answers the sender with 11 bytes: ssid length + password length as sent, MAC (6), IPv4 (4).
 * - TCP 12416: 0x06 bind -> 0x07 {str passcode}; 0x08 login {str passcode} -> 0x09 {0 = ok, 1 = wrong
 *   passcode}; 0x15 heartbeat -> 0x16 (8 bytes, one write); 0x13 -> 0x14 {four 8-byte zero-padded
 *   versions, firmware id and version zero-terminated}; 0x93 {sn(4), data-point payload} -> 0x94
 *   {same sn, payload} once logged in; the credential commands as over UDP.
 * - data points: the status block laid out by the product's data-point config (each attr's
 *   "position"); payload = action byte + body: 0x01 write = flags over the writable attrs (ceil(n/8)
 *   bytes, big-endian, attr i = bit i) + writable part of the block -> applied, answered with 0x04
 *   + block; 0x02 read = flags -> answered with 0x03 + block. A change is reported to the other
 *   logged-in connections (and, for [setDataPoint], to all) as 0x93 {sn 0, 0x04 + block}.
 * Run it in-process (LanDeviceStub(...).start(), close()) or from main().
 */
package stubs.lan

import com.gizwits.smart.stubs.openapi.OpenApiServer
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.roundToLong

class LanDeviceStub(
    val productKey: String,
    val mac: String,
    val did: String,
    dataPointConfig: String,
    val passcode: String = "PASSCODE01",
    private val bindAddress: InetAddress = InetAddress.getLoopbackAddress(),
    private val reportAddress: InetAddress = InetAddress.getLoopbackAddress(),
    private val udpPort: Int = 12414,
    private val tcpPort: Int = 12416,
    private val reportPort: Int = 12416,
    private val reportIntervalMillis: Long = 1000,
    private val versions: List<String> = listOf("HW-WIFI1", "04020034", "HW-MCU01", "00000001"),
    private val firmwareId: String = "stub-lan-firmware",
    private val firmwareVersion: String = "1.0.0",
    private val cloud: OpenApiServer? = null,
    private val wifi: Pair<String, String>? = null,
    private val airLinkPort: Int = -1,
) : Closeable {

    /** Wi-Fi credentials the device was given: ssid, password, bssid and sn when present, the uid to bind to. */
    data class WifiCredentials(val ssid: String, val password: String, val bssid: String?, val sn: Int?, val uid: String? = null)

    private class Connection(val socket: Socket) {
        val output: OutputStream = socket.getOutputStream()
        @Volatile var loggedIn = false

        fun send(frame: ByteArray) = synchronized(this) {
            output.write(frame)
            output.flush()
        }
    }

    private val fields = DataPointField.parse(dataPointConfig)
    private val writableFields = fields.filter { it.writable }

    /** The device's data points, laid out as its status block. Guarded by itself. */
    private val block = ByteArray(fields.maxOfOrNull { it.end } ?: 0)

    private val connections = CopyOnWriteArrayList<Connection>()
    private var udpSocket: DatagramSocket? = null
    private var serverSocket: ServerSocket? = null
    private var reportSocket: DatagramSocket? = null
    private var airLinkSocket: DatagramSocket? = null
    private val threads = CopyOnWriteArrayList<Thread>()
    @Volatile private var running = false

    /** Commands received (UDP and TCP), in arrival order. */
    val receivedCommands: MutableList<Int> = CopyOnWriteArrayList()

    /** Credentials from the last configure-network command, if any. */
    @Volatile var wifiCredentials: WifiCredentials? = null
        private set

    /** The did the cloud gave the device when it registered after provisioning. */
    @Volatile var registeredDid: String? = null
        private set

    /** "host:port" of the AirLink (ESP-Touch) listener once started (for `esptouch.target`). */
    val airLinkTarget: String get() = airLinkSocket!!.localSocketAddress.let { it as InetSocketAddress }.let { "${it.hostString}:${it.port}" }

    /** True while at least one TCP client is logged in. */
    val hasLoggedInClient: Boolean get() = connections.any { it.loggedIn }

    fun start(): LanDeviceStub {
        running = true
        udpSocket = DatagramSocket(InetSocketAddress(bindAddress, udpPort))
        serverSocket = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(bindAddress, tcpPort))
        }
        reportSocket = DatagramSocket(InetSocketAddress(bindAddress, 0))
        threads += thread(isDaemon = true, name = "lan-stub-udp") { udpLoop() }
        threads += thread(isDaemon = true, name = "lan-stub-tcp") { acceptLoop() }
        if (reportIntervalMillis > 0) threads += thread(isDaemon = true, name = "lan-stub-report") { reportLoop() }
        if (airLinkPort >= 0) {
            airLinkSocket = DatagramSocket(InetSocketAddress(bindAddress, airLinkPort))
            threads += thread(isDaemon = true, name = "lan-stub-airlink") { airLinkLoop() }
        }
        return this
    }

    override fun close() {
        running = false
        udpSocket?.close()
        serverSocket?.close()
        reportSocket?.close()
        airLinkSocket?.close()
        connections.forEach { runCatching { it.socket.close() } }
        connections.clear()
        threads.forEach { it.interrupt() }
        threads.forEach { it.join(2000) }
        threads.clear()
    }

    /** The current value of a data point as the app sees it: Boolean, enum index, number, or hex. */
    fun dataPoint(name: String): Any = synchronized(block) {
        val field = fields.first { it.name == name }
        when {
            field.dataType == "bool" -> field.readRaw(block) == 1L
            field.dataType == "enum" -> field.readRaw(block).toInt()
            field.dataType == "binary" -> block.copyOfRange(field.byteOffset, field.end).joinToString("") { "%02x".format(it) }
            else -> (field.readRaw(block) * field.ratio + field.addition).let { if (it % 1.0 == 0.0) it.toLong() else it }
        }
    }

    /** Changes a data point from the device's side (a button, a sensor) and reports it. */
    fun setDataPoint(name: String, value: Any) {
        val snapshot = synchronized(block) {
            val field = fields.first { it.name == name }
            when (field.dataType) {
                "bool" -> field.writeRaw(block, if (value == true) 1L else 0L)
                "enum" -> field.writeRaw(block, (value as? Number)?.toLong() ?: field.enums.indexOf(value.toString()).toLong())
                "binary" -> (value as? ByteArray ?: hex(value.toString())).copyOf(field.len).copyInto(block, field.byteOffset)
                else -> field.writeRaw(block, (((value as Number).toDouble() - field.addition) / field.ratio).roundToLong())
            }
            block.copyOf()
        }
        report(snapshot, except = null)
    }

    private fun udpLoop() {
        val socket = udpSocket ?: return
        val buffer = ByteArray(2048)
        while (running) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (e: SocketException) {
                break
            }
            val received = parseFrame(buffer.copyOf(packet.length)) ?: continue
            receivedCommands += received.first
            val reply = when (received.first) {
                0x03 -> frame(0x04, discoveryPayload())
                else -> credentialsReply(received.first, received.second)
            } ?: continue
            runCatching { socket.send(DatagramPacket(reply, reply.size, packet.socketAddress)) }
        }
    }

    private fun reportLoop() {
        while (running) {
            val report = frame(0x05, discoveryPayload())
            runCatching { reportSocket?.send(DatagramPacket(report, report.size, reportAddress, reportPort)) }
            try {
                Thread.sleep(reportIntervalMillis)
            } catch (e: InterruptedException) {
                break
            }
        }
    }

    private fun acceptLoop() {
        val server = serverSocket ?: return
        while (running) {
            val socket = try {
                server.accept()
            } catch (e: SocketException) {
                break
            }
            val connection = Connection(socket)
            connections += connection
            threads += thread(isDaemon = true, name = "lan-stub-client") {
                try {
                    readLoop(connection, socket.getInputStream())
                } catch (e: Exception) {
                    // the client went away
                } finally {
                    connections -= connection
                    runCatching { socket.close() }
                }
            }
        }
    }

    /** Reassembles frames from the stream by their length field, dropping bytes before a header. */
    private fun readLoop(connection: Connection, input: InputStream) {
        var pending = ByteArray(0)
        val buffer = ByteArray(1024)
        while (running) {
            val count = input.read(buffer)
            if (count < 0) return
            pending += buffer.copyOf(count)
            while (true) {
                val start = indexOfHeader(pending)
                if (start < 0) {
                    pending = pending.copyOfRange(maxOf(0, pending.size - 3), pending.size)
                    break
                }
                pending = pending.copyOfRange(start, pending.size)
                val (length, lengthBytes) = readVarint(pending, 4) ?: break
                val total = 4 + lengthBytes + length
                if (pending.size < total) break
                val received = parseFrame(pending.copyOf(total))
                pending = pending.copyOfRange(total, pending.size)
                if (received != null) handle(connection, received.first, received.second)
            }
        }
    }

    private fun handle(connection: Connection, cmd: Int, payload: ByteArray) {
        receivedCommands += cmd
        val reply: ByteArray? = when (cmd) {
            0x06 -> frame(0x07, str(passcode))
            0x08 -> {
                val ok = runCatching { readStr(payload, 0).first }.getOrNull() == passcode
                connection.loggedIn = ok
                frame(0x09, byteArrayOf(if (ok) 0 else 1))
            }
            0x15 -> frame(0x16, ByteArray(0))
            0x13 -> frame(0x14, deviceInfoPayload())
            0x93 -> if (connection.loggedIn && payload.size >= 5) dataPointReply(connection, payload) else null
            else -> credentialsReply(cmd, payload)
        }
        if (reply != null) connection.send(reply)
    }

    private fun dataPointReply(connection: Connection, payload: ByteArray): ByteArray? {
        val sn = payload.copyOfRange(0, 4)
        val body = payload.copyOfRange(4, payload.size)
        return when (body[0].toInt()) {
            0x01 -> {
                val flagBytes = (writableFields.size + 7) / 8
                if (body.size < 1 + flagBytes) return null
                val flags = body.copyOfRange(1, 1 + flagBytes)
                val written = body.copyOfRange(1 + flagBytes, body.size)
                val (changed, snapshot) = synchronized(block) {
                    val before = block.copyOf()
                    writableFields.forEachIndexed { i, field ->
                        if (isFlagged(flags, i) && field.end <= written.size) field.copy(written, block)
                    }
                    !before.contentEquals(block) to block.copyOf()
                }
                if (changed) report(snapshot, except = connection)
                frame(0x94, sn + byteArrayOf(0x04) + snapshot)
            }
            0x02 -> frame(0x94, sn + byteArrayOf(0x03) + synchronized(block) { block.copyOf() })
            else -> null
        }
    }

    private fun report(snapshot: ByteArray, except: Connection?) {
        val frame = frame(0x93, ByteArray(4) + byteArrayOf(0x04) + snapshot)
        connections.filter { it.loggedIn && it !== except }.forEach { runCatching { it.send(frame) } }
    }

    private fun credentialsReply(cmd: Int, payload: ByteArray): ByteArray? = runCatching {
        when (cmd) {
            0x01 -> {
                val (ssid, next) = readStr(payload, 0)
                join(ssid, readStr(payload, next).first, null, null)
                frame(0x02, ByteArray(0))
            }
            0x0100 -> {
                val (ssid, afterSsid) = readStr(payload, 0)
                val (password, afterPassword) = readStr(payload, afterSsid)
                val (bssid, afterBssid) = readStr(payload, afterPassword)
                val sn = (afterBssid until afterBssid + 4).fold(0) { acc, i -> (acc shl 8) or (payload[i].toInt() and 0xFF) }
                join(ssid, password, bssid, sn)
                frame(0x0101, ByteArray(0))
            }
            else -> null
        }
    }.getOrNull()

    /**
     * Takes credentials (the password as sent) once; joins the network after a moment and registers
     * with the cloud, then runs [joined] (the AirLink answer).
     */
    private fun join(ssid: String, sent: String, bssid: String?, sn: Int?, joined: () -> Unit = {}) {
        val credentials = WifiCredentials(ssid, sent.substringBefore('\u0000'), bssid, sn, sent.substringAfter('\u0000', "").ifEmpty { null })
        if (credentials == wifiCredentials) return
        wifiCredentials = credentials
        if (wifi != null && wifi != credentials.ssid to credentials.password) return
        threads += thread(isDaemon = true, name = "lan-stub-join") {
            try {
                Thread.sleep(JOIN_MILLIS)
            } catch (e: InterruptedException) {
                return@thread
            }
            val randomCode = OpenApiServer.randomCode(ssid, credentials.password, productKey, sn)
            registeredDid = cloud?.deviceRegisters(productKey, mac, randomCode, passcode, credentials.uid)
            joined()
        }
    }

    private fun airLinkLoop() {
        val socket = airLinkSocket ?: return
        val buffer = ByteArray(512)
        while (running) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (e: SocketException) {
                break
            }
            val data = buffer.copyOf(packet.length)
            val sender = packet.socketAddress
            runCatching {
                val ssidEnd = 1 + (data[0].toInt() and 0xFF)
                val bssidEnd = ssidEnd + 1 + (data[ssidEnd].toInt() and 0xFF)
                val password = data.copyOfRange(bssidEnd + 1, bssidEnd + 1 + (data[bssidEnd].toInt() and 0xFF))
                val bssid = data.copyOfRange(ssidEnd + 1, bssidEnd).joinToString("") { "%02x".format(it) }.ifEmpty { null }
                val ssid = data.copyOfRange(1, ssidEnd)
                join(String(ssid), String(password), bssid, null) {
                    val answer = byteArrayOf((ssid.size + password.size).toByte()) + hex(mac) + bindAddress.address.copyOf(4)
                    runCatching { socket.send(DatagramPacket(answer, answer.size, sender)) }
                }
            }
        }
    }

    private fun discoveryPayload(): ByteArray = str(did) + str(mac) + str(productKey)

    private fun deviceInfoPayload(): ByteArray =
        versions.map { it.toByteArray().copyOf(8) }.reduce(ByteArray::plus) +
            firmwareId.toByteArray() + byteArrayOf(0) + firmwareVersion.toByteArray() + byteArrayOf(0)

    companion object {
        private val HEADER = byteArrayOf(0, 0, 0, 3)
        private const val JOIN_MILLIS = 500L

        /** The frame for cmd and payload: header, varint length, flag 0, cmd (2 bytes), payload. */
        fun frame(cmd: Int, payload: ByteArray): ByteArray {
            var length = 3 + payload.size
            var lengthBytes = ByteArray(0)
            do {
                val low = length and 0x7F
                length = length ushr 7
                lengthBytes += (if (length > 0) low or 0x80 else low).toByte()
            } while (length > 0)
            return HEADER + lengthBytes + byteArrayOf(0, (cmd shr 8).toByte(), cmd.toByte()) + payload
        }

        /** cmd and payload of a whole frame, or null when it is not one. */
        fun parseFrame(data: ByteArray): Pair<Int, ByteArray>? {
            if (data.size < 4 || !data.copyOf(4).contentEquals(HEADER)) return null
            val (length, lengthBytes) = readVarint(data, 4) ?: return null
            val start = 4 + lengthBytes
            if (length < 3 || data.size < start + length) return null
            val cmd = ((data[start + 1].toInt() and 0xFF) shl 8) or (data[start + 2].toInt() and 0xFF)
            return cmd to data.copyOfRange(start + 3, start + length)
        }

        private fun readVarint(data: ByteArray, offset: Int): Pair<Int, Int>? {
            var value = 0
            var count = 0
            while (count < 4) {
                val byte = data.getOrNull(offset + count)?.toInt() ?: return null
                value = value or ((byte and 0x7F) shl (7 * count))
                count++
                if (byte and 0x80 == 0) return value to count
            }
            return null
        }

        private fun indexOfHeader(data: ByteArray): Int =
            (0..data.size - 4).firstOrNull { i -> (0 until 4).all { data[i + it] == HEADER[it] } } ?: -1

        private fun str(value: String): ByteArray {
            val bytes = value.toByteArray()
            return byteArrayOf((bytes.size shr 8).toByte(), bytes.size.toByte()) + bytes
        }

        private fun readStr(data: ByteArray, offset: Int): Pair<String, Int> {
            val size = ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
            return String(data.copyOfRange(offset + 2, offset + 2 + size)) to offset + 2 + size
        }

        private fun isFlagged(flags: ByteArray, index: Int): Boolean =
            (flags[flags.size - 1 - index / 8].toInt() shr (index % 8)) and 1 == 1

        private fun hex(text: String): ByteArray = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

        /**
         * Runs a stand-in device until the process ends:
         * `--product-key KEY --mac MAC --did DID --config data-point-config.json [--passcode CODE]`.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
            val device = LanDeviceStub(
                productKey = options.getValue("product-key"),
                mac = options.getValue("mac"),
                did = options.getValue("did"),
                dataPointConfig = File(options.getValue("config")).readText(),
                passcode = options["passcode"] ?: "PASSCODE01",
            ).start()
            println("LAN device stand-in ${device.mac} (${device.productKey}) on UDP ${device.udpPort} / TCP ${device.tcpPort}")
            Runtime.getRuntime().addShutdownHook(Thread { device.close() })
            Thread.currentThread().join()
        }
    }
}
