/*
 * STAND-IN (test code): a Gizwits Bluetooth LE module played on Robolectric 4.18's Bluetooth
 * shadows. It is not part of the SDK and not the product's firmware; it is written from the
 * protocol the SDK's Bluetooth code implies and never calls the SDK's own parsers.
 *
 * - Advertising: a scan result is handed to every active scan of ShadowBluetoothLeScanner (its
 *   ScanFilters honoured) at once and then every advertiseIntervalMillis on the main looper.
 *   V2 manufacturer fields: [mac 6] and [16][product key 16][1][state]; V5: [3D 00][B5][mask]
 *   [CRC32 of the product key 4][mac 6]. A 16-bit service UUID list names 0xABF0 / 0xABD0.
 * - GATT: a BluetoothGattConnectionInterceptor gives each new BluetoothGatt the module's service
 *   (V2 0xABF0: 0xABF7 write+notify; V5 0xABD0: 0xABD5 write, 0xABD7 write without response,
 *   0xABD4 read, 0xABD6 indicate, 0xABD8 notify), allows their notifications and wraps the app's
 *   callback so that every write reaches the peer. The link comes up on the main looper. As on a
 *   phone, a write is done (onCharacteristicWrite) a moment later, and a write made before that is
 *   refused; one without response carries ATT MTU - 3 bytes at most; notifications come only once
 *   the app has written their descriptor.
 * - V2 frames 00 00 00 03 | varint length | flag | cmd (2) | payload: bind 0x06, login 0x08,
 *   device info 0x13, data points 0x93, reset 0x61/0x63, OTA 0x41/0x43/0x45/0x47 (result 0x50).
 * - V5 frames [sn | ver << 4][cmd][seq | last seq << 4][length] payload: login 0x08, data points
 *   0x02, reset 0x0B/0x0A, OTA 0x22/0x2F/0x25; device info as TLV on the read characteristic.
 * - Wi-Fi provisioning: V2 0x01 {str ssid, str password} -> 0x02 or 0x0100 {str ssid, str password,
 *   str bssid, sn 4} -> 0x0101 [0]; V5 0x40 {ntp 4, then ssid, bssid and
 *   password each behind a 1-byte length} -> 0x41 [0]. A password may end in "\u0000<uid>" (the user
 *   to bind to), which the module cuts off. It then joins the network ([wifi] = the only ssid/password
 *   it can reach, null = any) and registers with the [cloud] stand-in under the random code it derives
 *   (OpenApiServer.randomCode of ssid, password, product key and the sn when sent), bound to the uid when one came. V5
 *   reports its steps as 0x42 [event][log length][log]: connecting router (2), then router failed (3),
 *   or registering (4) and cloud connected (0x0A).
 * - QingKe modules (productKey = the 6-character key): company 0x0922 [mask: BLE version bits 0-1,
 *   bit 2 = not configured][mac 6][key 6]; service 0x0922 with 0xAAB1 write and 0xAAB2 notify;
 *   every packet starts with a SAR byte (0x00 whole, 0x01 first, 0x10 middle, 0x11 last). It takes
 *   {"type":"wifi_config","data":{ssid, password, bind_code, ...}}, answers {"type":"wifi_reply",
 *   "data":{error_code, describe}} (0 when it can join) and registers under the bind code.
 * - Faults a test can set: a hung module (answering), a slow one (replyDelayMillis), a GATT
 *   lacking a characteristic (missingCharacteristic), a refused upgrade (supportsOta) and a flash
 *   that corrupts the image (flashFault). advertise() plays other modules' advertisement formats,
 *   failScans() a phone's Bluetooth stack ending the scans with an error.
 *
 * Replies are computed from the peer's own state (a data-point status block laid out by the
 * product's data-point config, positions byte_offset/bit_offset/len/unit) and go back as
 * notifications posted to the main looper: a test lets the main looper run (and its clock
 * advance) for them to arrive.
 *
 * Use: BleDevicePeer.prepareHost(app); BleDevicePeer(app, Protocol.V5, mac, productKey, configText,
 * productSecret).start(); then let the SDK scan and connect while the main looper runs and its
 * clock advances (ShadowLooper.idleFor, or startClock() under INSTRUMENTATION_TEST), which also drives Dispatchers.Main and the advertising interval.
 */
package stubs.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.gizwits.smart.stubs.openapi.OpenApiServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.CRC32
import org.robolectric.Shadows
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowSystemClock
import stubs.lan.DataPointField

@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
class BleDevicePeer(
    private val context: Context,
    val protocol: Protocol,
    mac: String,
    /** 32 hex digits (V2 advertises it as 16 bytes). */
    val productKey: String,
    dataPointConfig: String,
    /** V5 ONE_PRODUCT_KEY login: the key is derived from it. */
    private val productSecret: String = "",
    /** The phone's adapter, the one the app scans with. */
    private val adapter: BluetoothAdapter = adapterOf(context),
) {
    enum class Protocol { V2, V5, QINGKE }

    /** The advertised MAC: 12 lowercase hex digits. */
    val mac: String = mac.filter { it.isLetterOrDigit() }.lowercase()

    var configured = true
    var requiresAuthentication = true

    /** V5: authenticate with the cloud-issued [bleKey] (ONE_KEY) instead of the product-derived key. */
    var oneKey = false
    var bleKey: String? = null

    /** Advertised BLE version: 0 BLE 4.0 (20-byte V5 frames), 1 BLE 4.2, 2 BLE 5.0. */
    var bleVersion = 1
    var supportsOta = true
    var passcode = "GZPASSCODE"

    /** The largest ATT MTU this module accepts in an MTU exchange. */
    var maxMtu = 247
    var advertiseIntervalMillis = 1000L
    var otaPackageMaxLen = 128
    var otaBatchPackages = 4

    /**
     * V5: the batch acknowledgement (0x24) leaves after this many real milliseconds, the time a
     * module takes to program the batch; the SDK starts listening for it 50 ms after its last write.
     */
    var otaAckDelayMillis = 200L

    /** A hung module: it takes every write and answers none. */
    @Volatile var answering = true

    /** A slow module: every notification leaves this many milliseconds after the peer made it. */
    var replyDelayMillis = 0L

    /** A faulty flash: the received image is stored with one bit flipped, so it fails its CRC32 check. */
    var flashFault = false

    /** The 16-bit UUID of a characteristic this module's GATT lacks (e.g. 0xABF7), or null. */
    var missingCharacteristic: Int? = null

    /** The cloud a provisioned module registers with, and the only Wi-Fi (ssid to password) it can join. */
    var cloud: OpenApiServer? = null
    var wifi: Pair<String, String>? = null

    /** The credentials last provisioned (password without the bind suffix) and the uid to bind to. */
    data class WifiCredentials(val ssid: String, val password: String, val uid: String?)

    @Volatile var wifiCredentials: WifiCredentials? = null
        private set

    /** The did the cloud gave the module when it registered after provisioning. */
    @Volatile var registeredDid: String? = null
        private set

    /** A factory-reset module asks the app to register it again (V2 0x62, V5 0x0B state 4). */
    @Volatile var resetRequested = false

    var moduleHardVersion = "BLEHW001"
    var moduleSoftVersion = "04020001"
    var mcuHardVersion = "MCUHW001"
    var mcuSoftVersion = "MCUSW001"
    var firmwareId = "ble-stand-in"
    var firmwareVersion = "1.0.0"

    @Volatile var isConnected = false
        private set
    @Volatile var isLoggedIn = false
        private set

    /** The last firmware image received whole with a matching CRC32. */
    @Volatile var firmware: ByteArray? = null
        private set

    /** Command codes received, in order (V2 and V5 alike). */
    val receivedCommands: MutableList<Int> = java.util.Collections.synchronizedList(mutableListOf())

    private val main = Handler(Looper.getMainLooper())
    val device: BluetoothDevice = adapter.getRemoteDevice(this.mac.uppercase().chunked(2).joinToString(":"))

    // ---------------------------------------------------------------- data points

    private val attrs = DataPointField.parse(dataPointConfig)
    private val writableAttrs = attrs.filter { it.writable }
    private val status = ByteArray(attrs.maxOfOrNull { it.end } ?: 0)

    /** The raw value of a data point (uint raw value, bool 0/1, enum index). */
    @Synchronized
    fun read(name: String): Long = attr(name).readRaw(status)

    /** Sets a data point as the device itself would; [report] tells the app. */
    @Synchronized
    fun write(name: String, raw: Long) = attr(name).writeRaw(status, raw)

    /** Sends an unsolicited status report (V2 0x93 action 0x04, V5 0x01 action 0x04). */
    fun report() {
        val l = link ?: return
        val payload = synchronized(this) { byteArrayOf(0x04) + status }
        when (protocol) {
            Protocol.V2 -> sendV2(l, 0x93, intBytes(deviceSn++) + payload)
            Protocol.V5 -> sendV5(l, nextSn(), 0x01, payload)
            Protocol.QINGKE -> Unit // it only takes Wi-Fi credentials
        }
    }

    private fun attr(name: String) = attrs.first { it.name == name }

    /** Applies an action 0x01 payload: flags over the writable attrs, then their block. */
    private fun applyWrite(payload: ByteArray) {
        val flagLen = (writableAttrs.size + 7) / 8
        if (payload.size < 1 + flagLen) return
        val flags = payload.copyOfRange(1, 1 + flagLen)
        val block = payload.copyOfRange(1 + flagLen, payload.size)
        writableAttrs.forEachIndexed { i, attr ->
            val flagged = (flags[flags.size - 1 - i / 8].toInt() shr (i % 8)) and 1 == 1
            if (flagged && block.size >= attr.end) attr.copy(block, status)
        }
    }

    /** The reply to a data-point request (action 0x01 write, 0x02 read): action 0x03 and the whole block. */
    @Synchronized
    private fun dataPointReply(payload: ByteArray): ByteArray? = when (payload.firstOrNull()?.toInt()) {
        0x01 -> { applyWrite(payload); byteArrayOf(0x03) + status }
        0x02 -> byteArrayOf(0x03) + status
        else -> null
    }

    // ---------------------------------------------------------------- advertising

    private val advertiser = object : Runnable {
        override fun run() {
            advertiseOnce()
            main.postDelayed(this, advertiseIntervalMillis)
        }
    }

    /** Starts advertising and accepting connections. */
    fun start() {
        Shadows.shadowOf(device).setGattConnectionInterceptor { gatt -> onNewGatt(gatt) }
        main.removeCallbacks(advertiser)
        main.post(advertiser)
    }

    /** Stops advertising and drops the link (the app sees a disconnection). */
    fun stop() {
        main.removeCallbacks(advertiser)
        link?.let { l -> main.post { Shadow.extract<ShadowBluetoothGatt>(l.gatt).notifyDisconnection(device.address) } }
    }

    /** Hands one scan result to every active scan whose filters match. */
    fun advertiseOnce() = deliver(adapter, device, advertisement())

    private fun advertisement(): ByteArray {
        val macBytes = hex(mac)
        val service = serviceUuid()
        var record = byteArrayOf(0x02, 0x01, 0x06) + byteArrayOf(0x03, 0x03, service.toByte(), (service shr 8).toByte())
        record += when (protocol) {
            Protocol.V2 -> {
                val state = (if (configured) 0 else 0x01) or (if (requiresAuthentication) 0 else 0x02)
                field(byteArrayOf(16) + hex(productKey) + byteArrayOf(1, state.toByte())) + field(macBytes)
            }
            Protocol.V5 -> {
                val mask = (bleVersion and 0x07) or (if (supportsOta) 0x08 else 0) or (if (requiresAuthentication) 0x10 else 0) or
                    (if (oneKey) 0x20 else 0) or (if (configured) 0x40 else 0)
                field(byteArrayOf(0x3D, 0x00, 0xB5.toByte(), mask.toByte()) + intBytes(shortProductKey()) + macBytes)
            }
            Protocol.QINGKE -> field(byteArrayOf(0x09, 0x22, ((bleVersion and 0x03) or (if (configured) 0 else 0x04)).toByte()) + macBytes + productKey.toByteArray())
        }
        return record
    }

    /** One manufacturer-specific data field (AD type 0xFF). */
    private fun field(data: ByteArray) = byteArrayOf((data.size + 1).toByte(), 0xFF.toByte()) + data

    private fun serviceUuid() = when (protocol) {
        Protocol.V2 -> 0xABF0
        Protocol.V5 -> 0xABD0
        Protocol.QINGKE -> 0x0922
    }

    private fun shortProductKey(): Int = CRC32().apply { update(productKey.toByteArray()) }.value.toInt()

    // ---------------------------------------------------------------- GATT

    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback, val notify: BluetoothGattCharacteristic?) {
        /** V5 modules set theirs to carry their frames. */
        var mtu = if (protocol == Protocol.V5) v5Frame + 3 else 23
        var v2Buffer = ByteArray(0)
        var v5Payload = ByteArray(0)
        var v5Seq = -1
        var busy = false

        /** The characteristics whose notifications the app has enabled (written their CCCD). */
        val subscribed = mutableSetOf<UUID>()
    }

    @Volatile private var link: Link? = null
    private var deviceSn = 0
    private var v5Sn = 0

    private fun uuid(short: Int): UUID = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(short))

    private fun characteristic(short: Int, properties: Int) =
        BluetoothGattCharacteristic(uuid(short), properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
            if (properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                addDescriptor(BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            }
        }

    private fun onNewGatt(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val app = shadow.gattCallback ?: return
        val write = BluetoothGattCharacteristic.PROPERTY_WRITE
        val characteristics = when (protocol) {
            Protocol.V2 -> listOf(characteristic(0xABF7, write or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY))
            Protocol.V5 -> listOf(
                characteristic(0xABD5, write),
                characteristic(0xABD7, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
                characteristic(0xABD4, BluetoothGattCharacteristic.PROPERTY_READ).apply { value = deviceInfoTlv() },
                characteristic(0xABD6, BluetoothGattCharacteristic.PROPERTY_INDICATE),
                characteristic(0xABD8, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
            )
            Protocol.QINGKE -> listOf(characteristic(0xAAB1, write), characteristic(0xAAB2, BluetoothGattCharacteristic.PROPERTY_NOTIFY))
        }
        val service = BluetoothGattService(uuid(serviceUuid()), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        characteristics.filter { it.uuid != missingCharacteristic?.let(::uuid) }.forEach { service.addCharacteristic(it) }
        shadow.addDiscoverableService(service)
        service.characteristics.filter { it.descriptors.isNotEmpty() }.forEach { shadow.allowCharacteristicNotification(it) }
        val notifying = when (protocol) {
            Protocol.V2 -> 0xABF7
            Protocol.V5 -> 0xABD8
            Protocol.QINGKE -> 0xAAB2
        }
        val newLink = Link(gatt, app, service.getCharacteristic(uuid(notifying)))
        shadow.setGattCallback(PeerCallback(newLink))
        link = newLink
        isLoggedIn = false
        // After connectGatt has returned, as a radio would answer.
        main.post {
            if (link === newLink) {
                isConnected = true
                shadow.notifyConnection(device.address)
            }
        }
    }

    /** Forwards every callback to the app's and shows the peer what the app writes. */
    private inner class PeerCallback(private val l: Link) : BluetoothGattCallback() {
        private val app = l.app

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link === l) {
                link = null
                isConnected = false
                isLoggedIn = false
            }
            app.onConnectionStateChange(gatt, status, newState)
        }

        /** Discovery takes a radio's time (the app may ask again and again). */
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            main.postDelayed({ if (link === l) app.onServicesDiscovered(gatt, status) }, DISCOVERY_MILLIS)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            l.mtu = minOf(mtu, maxMtu)
            app.onMtuChanged(gatt, l.mtu, status)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            val enabled = descriptor.value?.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) == false
            inFlight {
                if (enabled) l.subscribed += descriptor.characteristic.uuid
                app.onDescriptorWrite(gatt, descriptor, status)
            }
        }

        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray) =
            app.onDescriptorRead(gatt, descriptor, status, value)

        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorRead(gatt, descriptor, status)

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app.onCharacteristicRead(gatt, characteristic, value, status)

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            app.onCharacteristicRead(gatt, characteristic, status)

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) =
            app.onCharacteristicChanged(gatt, characteristic, value)

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
            app.onCharacteristicChanged(gatt, characteristic)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Without response a write carries what one packet holds, ATT MTU - 3 bytes.
            val noResponse = characteristic.writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            val bytes = characteristic.value?.let { it.copyOf(if (noResponse) minOf(it.size, l.mtu - 3) else it.size) }
            inFlight {
                app.onCharacteristicWrite(gatt, characteristic, status)
                if (bytes != null) onWrite(l, bytes)
            }
        }

        /**
         * As a phone's stack: one request at a time, done a radio's moment later; until then the
         * app's next write is refused (busy), and a descriptor write is lost (the shadow cannot
         * refuse it).
         */
        private fun inFlight(done: () -> Unit) {
            val shadow = Shadow.extract<ShadowBluetoothGatt>(l.gatt)
            synchronized(l) {
                if (l.busy) return
                l.busy = true
                shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
            }
            main.postDelayed({
                synchronized(l) {
                    l.busy = false
                    shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
                }
                done()
            }, REQUEST_MILLIS)
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, rssi, status)

        override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) = app.onPhyUpdate(gatt, txPhy, rxPhy, status)

        override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) = app.onPhyRead(gatt, txPhy, rxPhy, status)

        override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) = app.onReliableWriteCompleted(gatt, status)

        override fun onServiceChanged(gatt: BluetoothGatt) = app.onServiceChanged(gatt)
    }

    private fun onWrite(l: Link, bytes: ByteArray) {
        if (!answering) return
        synchronized(this) {
            when (protocol) {
                Protocol.V2 -> receiveV2(l, bytes)
                Protocol.V5 -> receiveV5(l, bytes)
                Protocol.QINGKE -> receiveQingKe(l, bytes)
            }
        }
    }

    /** Notifications go out on the main looper, in order, while the link lasts and the app takes them. */
    private fun notify(l: Link, bytes: ByteArray) {
        val characteristic = l.notify ?: return
        main.postDelayed({
            if (link === l && characteristic.uuid in l.subscribed) {
                characteristic.value = bytes
                l.app.onCharacteristicChanged(l.gatt, characteristic, bytes)
            }
        }, replyDelayMillis)
    }

    // ---------------------------------------------------------------- V2

    private fun receiveV2(l: Link, bytes: ByteArray) {
        l.v2Buffer += bytes
        while (true) {
            val buffer = l.v2Buffer
            if (buffer.size < 5) return
            if (!buffer.copyOf(4).contentEquals(HEADER)) {
                l.v2Buffer = ByteArray(0)
                return
            }
            var length = 0
            var count = 0
            while (true) {
                if (4 + count >= buffer.size || count >= 4) return
                val b = buffer[4 + count].toInt() and 0xFF
                length = length or ((b and 0x7F) shl (7 * count))
                count++
                if (b and 0x80 == 0) break
            }
            val total = 4 + count + length
            if (buffer.size < total || length < 3) return
            val start = 4 + count
            val cmd = ((buffer[start + 1].toInt() and 0xFF) shl 8) or (buffer[start + 2].toInt() and 0xFF)
            l.v2Buffer = buffer.copyOfRange(total, buffer.size)
            handleV2(l, cmd, buffer.copyOfRange(start + 3, total))
        }
    }

    private fun sendV2(l: Link, cmd: Int, payload: ByteArray) {
        val body = byteArrayOf(0, (cmd shr 8).toByte(), cmd.toByte()) + payload
        val frame = HEADER + varint(body.size) + body
        frame.toList().chunked(l.mtu - 3).forEach { notify(l, it.toByteArray()) }
    }

    private fun handleV2(l: Link, cmd: Int, p: ByteArray) {
        receivedCommands += cmd
        if (cmd != 0x06 && cmd != 0x08 && requiresAuthentication && !isLoggedIn) return
        when (cmd) {
            0x06 -> sendV2(l, 0x07, lengthString(passcode))
            0x08 -> {
                isLoggedIn = readLengthString(p, 0) == passcode
                sendV2(l, 0x09, byteArrayOf((if (isLoggedIn) 0 else 1).toByte()))
            }
            0x13 -> sendV2(
                l, 0x14,
                listOf(moduleHardVersion, moduleSoftVersion, mcuHardVersion, mcuSoftVersion)
                    .fold(ByteArray(0)) { acc, s -> acc + s.toByteArray().copyOf(8) } +
                    firmwareId.toByteArray() + byteArrayOf(0) + firmwareVersion.toByteArray() + byteArrayOf(0)
            )
            0x93 -> if (p.size >= 4) dataPointReply(p.copyOfRange(4, p.size))?.let { sendV2(l, 0x94, p.copyOf(4) + it) }
            0x61 -> sendV2(l, 0x62, byteArrayOf((if (resetRequested) 1 else 0).toByte()))
            0x63 -> {
                if (p.firstOrNull()?.toInt() == 0) resetRequested = false
                sendV2(l, 0x64, ByteArray(0))
            }
            0x41 -> sendV2(l, 0x42, byteArrayOf(p.firstOrNull() ?: 1.toByte(), (if (supportsOta) 0 else 1).toByte(), 0))
            0x43 -> sendV2(l, 0x44, startOtaV2(p))
            0x45 -> {
                ota?.received = readInt(p, 0)
                ota?.nextPackage = 0
                sendV2(l, 0x46, ByteArray(0))
            }
            0x47 -> otaDataV2(l, p)
            0x01 -> readLengthString(p, 0)?.let { ssid ->
                sendV2(l, 0x02, ByteArray(0))
                join(l, ssid, readLengthString(p, 2 + ssid.toByteArray().size) ?: "")
            }
            0x0100 -> runCatching {
                val ssid = readLengthString(p, 0)!!
                val password = readLengthString(p, 2 + ssid.toByteArray().size)!!
                val bssidAt = 4 + ssid.toByteArray().size + password.toByteArray().size
                sendV2(l, 0x0101, byteArrayOf(0))
                join(l, ssid, password, readInt(p, bssidAt + 2 + readLengthString(p, bssidAt)!!.toByteArray().size))
            }
            0x49, 0x50 -> ota = null
        }
    }

    // ---------------------------------------------------------------- V5

    private fun receiveV5(l: Link, frame: ByteArray) {
        if (frame.size < 4) return
        val sn = frame[0].toInt() and 0x1F
        val cmd = frame[1].toInt() and 0x7F
        val seq = frame[2].toInt() and 0x0F
        val last = (frame[2].toInt() shr 4) and 0x0F
        if (seq == 0) l.v5Payload = ByteArray(0) else if (seq != l.v5Seq + 1) return
        l.v5Seq = seq
        l.v5Payload += frame.copyOfRange(4, frame.size)
        if (seq == last) handleV5(l, sn, cmd, l.v5Payload)
    }

    /** The longest V5 frame: 20 bytes over BLE 4.0, 255 later. */
    private val v5Frame get() = if (bleVersion == 0) 20 else 0xFF

    private fun nextSn(): Int {
        v5Sn = if (v5Sn >= 31) 1 else v5Sn + 1
        return v5Sn
    }

    private fun sendV5(l: Link, sn: Int, cmd: Int, payload: ByteArray) {
        val chunks = payload.toList().chunked(v5Frame - 4).ifEmpty { listOf(emptyList()) }
        chunks.forEachIndexed { seq, chunk ->
            val header = byteArrayOf((sn and 0x1F).toByte(), (cmd and 0x7F).toByte(), ((seq and 0x0F) or ((chunks.size - 1) shl 4)).toByte(), chunk.size.toByte())
            notify(l, header + chunk.toByteArray())
        }
    }

    private fun handleV5(l: Link, sn: Int, cmd: Int, p: ByteArray) {
        receivedCommands += cmd
        if (cmd != 0x08 && requiresAuthentication && !isLoggedIn) return
        when (cmd) {
            0x08 -> {
                isLoggedIn = p.contentEquals(hex(expectedBleKey()))
                sendV5(l, sn, 0x09, byteArrayOf((if (isLoggedIn) 0 else 1).toByte()))
                if (isLoggedIn && resetRequested) sendV5(l, nextSn(), 0x0B, byteArrayOf(4))
            }
            0x02 -> dataPointReply(p)?.let { sendV5(l, sn, 0x03, it) }
            0x0A -> if (p.firstOrNull()?.toInt() == 1) resetRequested = false
            0x22 -> sendV5(l, sn, 0x23, startOtaV5(p))
            0x2F -> otaDataV5(l, sn, p)
            0x25 -> sendV5(l, sn, 0x26, byteArrayOf(finishOta().toByte()))
            0x40 -> runCatching {
                val ssidEnd = 5 + (p[4].toInt() and 0xFF)
                val bssidEnd = ssidEnd + 1 + (p[ssidEnd].toInt() and 0xFF)
                val password = String(p, bssidEnd + 1, p[bssidEnd].toInt() and 0xFF)
                sendV5(l, sn, 0x41, byteArrayOf(0))
                join(l, String(p, 5, ssidEnd - 5), password)
            }
        }
    }

    // ---------------------------------------------------------------- QingKe

    private fun receiveQingKe(l: Link, packet: ByteArray) {
        val payload = packet.copyOfRange(minOf(1, packet.size), packet.size)
        when (packet.firstOrNull()?.toInt()) {
            0x00 -> handleQingKe(l, payload)
            0x01 -> l.v2Buffer = payload
            0x10 -> l.v2Buffer += payload
            0x11 -> handleQingKe(l, l.v2Buffer + payload).also { l.v2Buffer = ByteArray(0) }
        }
    }

    /** Only the Wi-Fi configuration is JSON; anything else (e.g. a V2 frame) is not answered. */
    private fun handleQingKe(l: Link, message: ByteArray) = runCatching {
        val json = JsonParser.parseString(String(message)).asJsonObject
        if (json.get("type").asString != "wifi_config") return@runCatching
        val data = json.getAsJsonObject("data")
        val ssid = data.get("ssid").asString
        val password = data.get("password").asString
        val joinable = wifi == null || wifi == ssid to password
        val reply = JsonObject().apply {
            addProperty("type", "wifi_reply")
            add("data", JsonObject().apply {
                addProperty("error_code", if (joinable) 0 else 1)
                addProperty("describe", if (joinable) "ok" else "router refused")
            })
        }
        val parts = reply.toString().toByteArray().toList().chunked(l.mtu - 4)
        parts.forEachIndexed { i, part ->
            val sar = when { parts.size == 1 -> 0x00; i == 0 -> 0x01; i == parts.lastIndex -> 0x11; else -> 0x10 }
            notify(l, byteArrayOf(sar.toByte()) + part.toByteArray())
        }
        join(l, ssid, password, randomCode = data.get("bind_code").asString)
    }

    /**
     * Takes provisioned credentials: joins the network a moment later and registers with the cloud
     * (under [randomCode] when given, else the one it derives).
     */
    private fun join(l: Link, ssid: String, sent: String, sn: Int? = null, randomCode: String? = null) {
        val credentials = WifiCredentials(ssid, sent.substringBefore('\u0000'), sent.substringAfter('\u0000', "").ifEmpty { null })
        wifiCredentials = credentials
        val event = { code: Int, log: String -> if (protocol == Protocol.V5) sendV5(l, synchronized(this) { nextSn() }, 0x42, byteArrayOf(code.toByte(), log.length.toByte()) + log.toByteArray()) }
        flash.schedule({ event(0x02, "connecting $ssid") }, JOIN_MILLIS / 5, TimeUnit.MILLISECONDS)
        flash.schedule({
            if (wifi != null && wifi != credentials.ssid to credentials.password) {
                event(0x03, "router refused")
            } else {
                event(0x04, "registering")
                // Registering takes the module a moment; then it reports the cloud connection.
                flash.schedule({
                    registeredDid = cloud?.deviceRegisters(productKey, mac, randomCode ?: OpenApiServer.randomCode(ssid, credentials.password, productKey, sn), passcode, credentials.uid)
                    event(0x0A, "cloud connected")
                }, JOIN_MILLIS / 5, TimeUnit.MILLISECONDS)
            }
        }, JOIN_MILLIS, TimeUnit.MILLISECONDS)
    }

    /** ONE_PRODUCT_KEY: sha256("<CRC32 of pk>+<mac>+<secret>") cut to 32 hex digits; ONE_KEY: the cloud's key. */
    private fun expectedBleKey(): String = if (oneKey) {
        bleKey ?: ""
    } else {
        val text = "%08x".format(shortProductKey()) + "+" + mac + "+" + productSecret.lowercase()
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }.substring(0, 32)
    }

    private fun deviceInfoTlv(): ByteArray =
        listOf(1 to "00000004", 2 to "00000005", 3 to moduleHardVersion, 4 to moduleSoftVersion, 5 to mcuHardVersion, 6 to mcuSoftVersion, 7 to productKey)
            .fold(ByteArray(0)) { acc, (tag, text) -> acc + byteArrayOf(tag.toByte(), text.length.toByte()) + text.toByteArray() }

    // ---------------------------------------------------------------- OTA

    private class Ota(val length: Int, val crc32: ByteArray) {
        val image = ByteArray(length)
        var received = 0
        var nextPackage = 0
        var batchBase = 0
    }

    private var ota: Ota? = null

    /** 0x43: [pk length][pk][soft version 8][md5 16][length 4][crc32 4] -> [state][done 4][crc 4][max package 2]. */
    private fun startOtaV2(p: ByteArray): ByteArray {
        val pkLength = p.firstOrNull()?.toInt() ?: return byteArrayOf(1)
        val pk = String(p, 1, pkLength)
        val at = 1 + pkLength + 8 + 16
        val state = if (pk == productKey && p.size >= at + 8) 0 else 1
        ota = if (state == 0) Ota(readInt(p, at), p.copyOfRange(at + 4, at + 8)) else null
        return byteArrayOf(state.toByte()) + ByteArray(8) + byteArrayOf((otaPackageMaxLen shr 8).toByte(), otaPackageMaxLen.toByte())
    }

    /** 0x47: [package 2][length 2][crc16 2][data] -> 0x48 [package 2][state]; 0x50 [result] once all is in. */
    private fun otaDataV2(l: Link, p: ByteArray) {
        if (p.size < 6) return
        val number = ((p[0].toInt() and 0xFF) shl 8) or (p[1].toInt() and 0xFF)
        val length = ((p[2].toInt() and 0xFF) shl 8) or (p[3].toInt() and 0xFF)
        val data = p.copyOfRange(6, p.size)
        val o = ota
        val state = when {
            o == null -> 5
            number != o.nextPackage -> 1
            length != data.size || o.received + length > o.length -> 2
            !crc16Modbus(data).contentEquals(p.copyOfRange(4, 6)) -> 3
            else -> 0
        }
        if (state == 0 && o != null) {
            data.copyInto(o.image, o.received)
            o.received += length
            o.nextPackage++
        }
        sendV2(l, 0x48, p.copyOf(2) + state.toByte())
        if (state == 0 && o != null && o.received == o.length) sendV2(l, 0x50, byteArrayOf(finishOta().toByte()))
    }

    /** 0x22: [type][version 4][length 4][crc32 4][0] -> 0x23 [allowed][done 4][packages per batch - 1]. */
    private fun startOtaV5(p: ByteArray): ByteArray {
        if (!supportsOta || p.size < 13) return byteArrayOf(0, 0, 0, 0, 0, 0)
        ota = Ota(readInt(p, 5), p.copyOfRange(9, 13))
        return byteArrayOf(1, 0, 0, 0, 0, (otaBatchPackages - 1).toByte())
    }

    /** 0x2F: [(packages - 1) << 4 | index][128 bytes]; after the batch's last one 0x24 [same byte][received 4]. */
    private fun otaDataV5(l: Link, sn: Int, p: ByteArray) {
        val o = ota ?: return
        if (p.isEmpty()) return
        val index = p[0].toInt() and 0x0F
        val packages = ((p[0].toInt() shr 4) and 0x0F) + 1
        if (index == 0) o.batchBase = o.received
        val offset = o.batchBase + index * OTA_V5_CHUNK
        if (offset < o.length) p.copyOfRange(1, p.size).copyInto(o.image, offset, 0, minOf(p.size - 1, o.length - offset))
        if (index == packages - 1) {
            o.received = minOf(o.batchBase + packages * OTA_V5_CHUNK, o.length)
            val ack = byteArrayOf(p[0]) + intBytes(o.received)
            flash.schedule({ sendV5(l, sn, 0x24, ack) }, otaAckDelayMillis, TimeUnit.MILLISECONDS)
        }
    }

    /** 0 success, 1 length error, 2 CRC32 error. */
    private fun finishOta(): Int {
        val o = ota ?: return 4
        ota = null
        if (o.received != o.length) return 1
        if (flashFault) o.image[0] = (o.image[0].toInt() xor 1).toByte()
        if (!intBytes(CRC32().apply { update(o.image) }.value.toInt()).contentEquals(o.crc32)) return 2
        firmware = o.image
        return 0
    }

    companion object {
        private val HEADER = byteArrayOf(0, 0, 0, 3)
        private val flash = Executors.newSingleThreadScheduledExecutor { Thread(it, "ble-peer-flash").apply { isDaemon = true } }
        private const val OTA_V5_CHUNK = 128
        private const val DISCOVERY_MILLIS = 100L
        private const val REQUEST_MILLIS = 15L
        private const val JOIN_MILLIS = 500L

        /**
         * Hands one raw advertisement (any format, e.g. one this peer does not speak) from the
         * device [mac] to every active scan whose filters match.
         */
        fun advertise(adapter: BluetoothAdapter, mac: String, record: ByteArray) {
            deliver(adapter, adapter.getRemoteDevice(mac.filter { it.isLetterOrDigit() }.uppercase().chunked(2).joinToString(":")), record)
        }

        /** The phone's Bluetooth stack ends every active scan with [errorCode] (ScanCallback.SCAN_FAILED_*). */
        fun failScans(adapter: BluetoothAdapter, errorCode: Int) {
            val scanner = adapter.bluetoothLeScanner ?: return
            Shadow.extract<ShadowBluetoothLeScanner>(scanner).activeScans.toList().forEach { scan ->
                scanner.stopScan(scan.scanCallback())
                scan.scanCallback()?.onScanFailed(errorCode)
            }
        }

        private fun deliver(adapter: BluetoothAdapter, device: BluetoothDevice, record: ByteArray) {
            val scanner = adapter.bluetoothLeScanner ?: return
            val result = ScanResult(device, ScanRecord.parseFromBytes(record), -55, SystemClock.elapsedRealtimeNanos())
            Shadow.extract<ShadowBluetoothLeScanner>(scanner).activeScans.forEach { scan ->
                val filters = scan.scanFilters()
                if (filters.isNullOrEmpty() || filters.any { it.matches(result) }) {
                    scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                }
            }
        }

        /** What a host app needs before the SDK may scan and connect: Bluetooth on, its permissions granted. */
        fun prepareHost(application: Application) {
            Shadows.shadowOf(application).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            )
            adapterOf(application).enable()
        }

        /**
         * Under INSTRUMENTATION_TEST Robolectric's clock stands still unless moved, and the SDK's BLE
         * connect, its retries and timeouts run on Dispatchers.Main: this thread moves the clock along
         * with the wall clock until closed, so a delay there lasts as long as it says. It moves in whole
         * milliseconds: a waiting looper counts down its timeout by each step's whole milliseconds, so
         * fractions would leave a due message waiting (for good once the clock stops).
         */
        fun startClock(): AutoCloseable {
            val running = AtomicBoolean(true)
            val clock = Thread {
                var last = System.nanoTime()
                while (running.get()) {
                    try { Thread.sleep(5) } catch (_: InterruptedException) { break }
                    val millis = (System.nanoTime() - last) / 1_000_000
                    ShadowSystemClock.advanceBy(Duration.ofMillis(millis))
                    last += millis * 1_000_000
                }
            }.apply { isDaemon = true; name = "ble-peer-clock"; start() }
            return AutoCloseable { running.set(false); clock.join() }
        }

        private fun adapterOf(context: Context) = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

        private fun hex(text: String): ByteArray = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        private fun intBytes(value: Int) = byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())

        private fun readInt(p: ByteArray, at: Int) = (0 until 4).fold(0) { acc, i -> (acc shl 8) or (p[at + i].toInt() and 0xFF) }

        private fun varint(value: Int): ByteArray {
            var rest = value
            val out = mutableListOf<Byte>()
            do {
                val b = rest and 0x7F
                rest = rest ushr 7
                out += (if (rest > 0) b or 0x80 else b).toByte()
            } while (rest > 0)
            return out.toByteArray()
        }

        /** A string behind its 2-byte big-endian byte count. */
        private fun lengthString(text: String): ByteArray {
            val bytes = text.toByteArray()
            return byteArrayOf((bytes.size shr 8).toByte(), bytes.size.toByte()) + bytes
        }

        private fun readLengthString(p: ByteArray, at: Int): String? {
            if (p.size < at + 2) return null
            val size = ((p[at].toInt() and 0xFF) shl 8) or (p[at + 1].toInt() and 0xFF)
            return if (p.size < at + 2 + size) null else String(p, at + 2, size)
        }

        /** CRC-16/MODBUS, low byte first. */
        private fun crc16Modbus(data: ByteArray): ByteArray {
            var crc = 0xFFFF
            for (b in data) {
                crc = crc xor (b.toInt() and 0xFF)
                repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
            }
            return byteArrayOf(crc.toByte(), (crc ushr 8).toByte())
        }
    }
}
