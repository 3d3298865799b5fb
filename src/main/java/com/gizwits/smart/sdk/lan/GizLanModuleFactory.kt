/*
 * Finds devices on the local network over UDP and publishes them as a stream of lists. The first
 * call to lanDeviceListStream binds the report port and starts two groups of coroutines. One group
 * listens on the report port. The other owns an ephemeral broadcast socket that both listens for
 * replies and broadcasts a discovery request every two seconds. Every datagram received goes
 * through onHandleDeviceDatagramPacket, which checks its length and header, decodes the command
 * code, and for discovery replies registers the device, attaches its LAN handler and adds it to
 * lanDeviceList, whose snapshot is pushed to lanDeviceListStream. deregister empties the list.
 */
package com.gizwits.smart.sdk.lan

import android.content.Context
import android.net.wifi.WifiManager
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizDeviceManager
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.GizLanModuleProfile
import com.gizwits.smart.sdk.core.module.GizBaseHandler
import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstant
import com.gizwits.smart.sdk.core.module.model.DeviceResponseCommand
import com.gizwits.smart.sdk.core.module.model.DiscoveryDeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.DiscoveryDeviceResponseCommand
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.sdk.parser.GizCommandParser
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object GizLanModuleFactory : GizBaseHandler() {

    /**
     * The delay runs after each send attempt, so one cycle is two seconds plus the time to encode
     * and send.
     */
    private const val DISCOVERY_DEVICE_CYCLE_IN_MILLIS = 2000L

    /**
     * Bound once by monitorSocket; if another socket already holds it, startDiscoverDeviceService
     * returns false.
     */
    private val DEVICE_DEFAULT_REPORT_PORT = 12416

    /**
     * Destination port for every discovery broadcast.
     */
    private const val DEFAULT_BROADCAST_PORT = 12414

    /**
     * The header check reads indices 0 to 3, so anything shorter than this is dropped before it.
     */
    private const val MIN_DATAGRAM_PACKET_SIZE = 8

    private lateinit var wifiManager: WifiManager

    /**
     * Only changed under its own lock; collectors never see it directly, only copies placed in
     * lanDeviceListStream.
     */
    private val lanDeviceList: MutableList<GizDevice> = mutableListOf()

    private val lanDeviceListStream = MutableStateFlow(emptyList<GizDevice>())

    /**
     * Set only from the result of startDiscoverDeviceService, so a failed bind leaves it false and
     * the next caller tries again.
     */
    private var isStartDiscoverDevice = false

    /**
     * If this has not run, getLocalBroadcastAddress fails inside runCatching and falls back to
     * 255.255.255.255.
     */
    override fun initialize() {
        wifiManager =
            applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    /**
     * Returns true once both receive loops and the broadcast loop are launched; the sockets are
     * never closed here.
     */
    private fun startDiscoverDeviceService(): Boolean {
        val monitorSocket = try {
            DatagramSocket(DEVICE_DEFAULT_REPORT_PORT)
        } catch (e: Exception) {
            e.printStackTrace()
            // If the report port cannot be bound, neither loop is started and the control socket
            // is never created; the caller then tries again on its next call.
            return false
        }
        factoryScope.launch(Dispatchers.IO) {
            // One buffer is reused for every receive, so each payload is copied to its real length
            // before it is handed on; datagrams over 1024 bytes are cut to that size.
            val datagramBuffer = ByteArray(1024)
            val datagramPacket = DatagramPacket(datagramBuffer, datagramBuffer.size)
            while (isActive) {
                try {
                    monitorSocket.receive(datagramPacket)
                    onHandleDeviceDatagramPacket(
                        datagramPacket.address.hostAddress,
                        datagramPacket.port,
                        datagramBuffer.copyOf(datagramPacket.length)
                    )
                } catch (e: CancellationException) {
                    // Rethrown so the generic catch below does not swallow cancellation; the
                    // blocking receive still only sees isActive between packets.
                    throw e
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Bound to an ephemeral port; devices answer a broadcast to the port it came from, which
        // is why this socket has its own receive loop.
        val controlSocket = DatagramSocket().apply {
            broadcast = true
        }

        factoryScope.launch(Dispatchers.IO) {
            // Children of one outer coroutine, so cancelling that job stops both the reader and
            // the broadcaster.
            launch(Dispatchers.IO) {
                val datagramBuffer = ByteArray(1024)
                val datagramPacket = DatagramPacket(datagramBuffer, datagramBuffer.size)
                while (isActive) {
                    try {
                        controlSocket.receive(datagramPacket)
                        val data = datagramBuffer.copyOf(datagramPacket.length)
                        onHandleDeviceDatagramPacket(
                            datagramPacket.address.hostAddress,
                            datagramPacket.port,
                            data
                        )
                        // Logs the payload as spaced hex, so bytes 0x00 and 0x03 print as "00 03".
                        GizLog.logger.i(
                            "startDiscoverDeviceService: receive device data, address: ${datagramPacket.address.hostAddress}, port: ${datagramPacket.port}, data: ${
                                data.joinToString(
                                    " "
                                ) { "%02X".format(it) }
                            }"
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            launch(Dispatchers.IO) {
                while (isActive) {
                    val discoveryDeviceRequestCommand =
                        GizCommandParser.encodeRequestCommand(DiscoveryDeviceRequestCommand)
                    // If encoding fails nothing is sent this cycle, but the delay still runs and
                    // the loop tries again.
                    discoveryDeviceRequestCommand.onSuccess { discoveryDeviceData: ByteArray ->
                        try {
                            val datagramPacket = DatagramPacket(
                                discoveryDeviceData,
                                discoveryDeviceData.size,
                                getLocalBroadcastAddress(),
                                DEFAULT_BROADCAST_PORT
                            )
                            controlSocket.send(datagramPacket)
                            GizLog.logger.i("startDiscoverDeviceService: send discovery device data")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    delay(DISCOVERY_DEVICE_CYCLE_IN_MILLIS)
                }
            }
        }
        return true
    }

    private fun onHandleDeviceDatagramPacket(address: String, port: Int, data: ByteArray) {

        // A 7-byte datagram, for example, is ignored without any decoding.
        if (data.size < MIN_DATAGRAM_PACKET_SIZE) {
            return
        }

        // Only packets starting with the 00 00 00 03 header are handled
        if (data[0].toInt() != 0x00 || data[1].toInt() != 0x00 || data[2].toInt() != 0x00 || data[3].toInt() != 0x03) {
            return
        }

        // Decoded here only to read the command code; the discovery branch decodes the same bytes
        // again as its specific type.
        GizCommandParser.decodeResponseCommand(
            data,
            DeviceResponseCommand::class.java
        ).onSuccess { response: DeviceResponseCommand ->
            when (response.commandCode) {
                // A reply's code is the request's code plus one, so a discovery answer and a
                // discovery state report share one handler.
                DeviceCommandConstant.DISCOVERY_DEVICE.commandCode + 1,
                DeviceCommandConstant.DISCOVERY_DEVICE_STATE.commandCode -> {
                    onHandleDiscoveryDeviceDatagramPacket(address, data)
                }

                DeviceCommandConstant.CONFIGURE_NETWORK_STATE.commandCode -> {
                    onHandleConfigureNetworkStateDatagramPacket(address, data)
                }
            }
        }
    }

    private fun onHandleDiscoveryDeviceDatagramPacket(address: String, data: ByteArray) {
        val discoveryDeviceResponseCommand = GizCommandParser.decodeResponseCommand(
            data,
            DiscoveryDeviceResponseCommand::class.java
        )
        if (discoveryDeviceResponseCommand.isSuccess) {
            val discoveryDeviceResponse: DiscoveryDeviceResponseCommand =
                discoveryDeviceResponseCommand.getOrThrow()
            GizLog.logger.i("udpSocket receive data discoverPackage, mac: ${discoveryDeviceResponse.mac}, ip: $address")
            // The mac is lowercased first, so case differences between replies never reach
            // registration.
            val device = GizDeviceManager.registerDevice(
                productKey = discoveryDeviceResponse.productKey,
                mac = discoveryDeviceResponse.mac.lowercase(),
                isValidateProductKey = true
            )
            // Nothing is updated or listed unless registerDevice returns a device.
            if (device != null) {
                device.set(DeviceAttribute.DeviceId, discoveryDeviceResponse.deviceId)
                // Double-checked under a lock on the shared attribute object, because both receive
                // loops can handle the same device at once and only one handler may be attached.
                if (device.get(DeviceAttribute.LanCapacity) == null) {
                    synchronized(DeviceAttribute.LanCapacity) {
                        if (device.get(DeviceAttribute.LanCapacity) == null) {
                            device[DeviceAttribute.LanCapacity] = GizLanBaseDeviceHandler(device)
                        }
                    }
                }
                val capacityDevice = device[DeviceAttribute.LanCapacity] as GizLanBaseDeviceHandler
                // Every reply refreshes the stored address and time, even for a device already in
                // the list.
                capacityDevice.onUpdateModuleProfile(
                    GizLanModuleProfile(
                        address = address,
                        date = Date()
                    )
                )
                // Both receive loops and deregister change the list, so each does so under the
                // list's lock.
                synchronized(lanDeviceList) {
                    // A repeated reply from a listed device changes neither the list nor the
                    // stream.
                    if (!lanDeviceList.contains(device)) {
                        GizLog.logger.i("insert lan device: ${device.mac} ${device.productKey}")
                        lanDeviceList.add(device)
                        lanDeviceListStream.value = lanDeviceList.toList()
                    }
                }
            }
        }
    }

    private fun onHandleConfigureNetworkStateDatagramPacket(address: String, data: ByteArray) {
    }

    private fun getLocalBroadcastAddress(): InetAddress {
        return runCatching {
            // Without DHCP info the limited broadcast address is used.
            if (wifiManager.dhcpInfo == null) {
                return InetAddress.getByName("255.255.255.255")
            }
            // Subnet broadcast address: (ip & netmask) | ~netmask, in little-endian byte order
            val ip: Int = (wifiManager.dhcpInfo.ipAddress and wifiManager.dhcpInfo.netmask
                    or wifiManager.dhcpInfo.netmask.inv())
            val quads = ByteArray(4)
            for (k in 0..3)
                // The lowest byte is the first octet, so the bytes come out as 192, 168, 1, 255 in
                // address order.
                quads[k] = (ip shr k * 8 and 255).toByte()
            InetAddress.getByAddress(quads)
        }.getOrElse { InetAddress.getByName("255.255.255.255") }
    }

    /**
     * Empties the list and emits an empty snapshot, but leaves the discovery loops and sockets
     * running, so devices that reply again are added back.
     */
    override fun deregister() {
        synchronized(lanDeviceList) {
            lanDeviceList.clear()
            lanDeviceListStream.value = lanDeviceList.toList()
        }
    }

    internal fun lanDeviceListStream(): Flow<List<GizDevice>> {
        // Discovery starts on the first call that binds the report port. Later callers share the
        // same stream.
        if (!isStartDiscoverDevice) {
            isStartDiscoverDevice = startDiscoverDeviceService()
        }
        // Returned read-only, so only this object can publish new lists.
        return lanDeviceListStream.asStateFlow()
    }
}
