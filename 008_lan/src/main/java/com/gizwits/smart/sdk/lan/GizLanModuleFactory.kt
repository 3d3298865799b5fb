/*
 * Finds devices on the local network over UDP and publishes them as a list flow. The first call to
 * lanDeviceListStream binds the fixed report port and a broadcast control socket. It then runs one
 * receiver coroutine per socket, plus a loop that broadcasts an encoded discovery request every
 * two seconds. Every datagram received passes through onHandleDeviceDatagramPacket, which checks a
 * four-byte header and decodes the command code. A discovery reply registers the device, gives it
 * a LAN handler holding its current address, and adds it once to lanDeviceList. initialize must
 * run before discovery starts, because the broadcast address is read from wifiManager.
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

object GizLanModuleFactory: GizBaseHandler() {
    private const val DEFAULT_BROADCAST_PORT = 12414
    private const val DEVICE_DEFAULT_REPORT_PORT = 12416
    private const val DISCOVERY_DEVICE_CYCLE_IN_MILLIS = 2000L
    private lateinit var wifiManager: WifiManager

    override fun initialize() {
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    /**
     * Returns true once the report port is bound and all coroutines are launched; their loops run
     * until factoryScope is cancelled.
     */
    private fun startDiscoverDeviceService(): Boolean {
        val reportSocket = try {
            DatagramSocket(DEVICE_DEFAULT_REPORT_PORT)
        } catch (e: Exception) {
            e.printStackTrace()
            // If the report port cannot be bound, nothing is started. The caller then leaves
            // discovery unmarked, so the next call tries again.
            return false
        }

        // The buffer and packet are reused on every pass of the loop.
        factoryScope.launch(Dispatchers.IO) {
            val buffer = ByteArray(1024)
            val datagramPacket = DatagramPacket(buffer, buffer.size)
            while (isActive) {
                try {
                    reportSocket.receive(datagramPacket)
                    // The next receive overwrites the buffer, so a copy trimmed to the received
                    // length is passed on instead of the buffer itself.
                    onHandleDeviceDatagramPacket(
                        datagramPacket.address.hostAddress,
                        datagramPacket.port,
                        buffer.copyOf(datagramPacket.length)
                    )

                } catch (e: CancellationException) {
                    // Rethrown so that cancellation is not swallowed by the catch-all below, which
                    // only logs and keeps looping.
                    throw e
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Bound to a system-chosen port, with broadcast enabled so that sends to a broadcast
        // address are allowed; replies sent back to this port are read by the receiver launched
        // below.
        val controlSocket = DatagramSocket().apply {
            broadcast = true
        }

        // 局域网发现设备循环任务
        factoryScope.launch(Dispatchers.IO) {
            // 接收给局域网控制socket的ack包与广播包
            launch {
                val buffer = ByteArray(1024)
                val datagramPacket = DatagramPacket(buffer, buffer.size)
                while (isActive) {
                    try {
                        controlSocket.receive(datagramPacket)
                        onHandleDeviceDatagramPacket(
                            datagramPacket.address.hostAddress,
                            datagramPacket.port,
                            buffer.copyOf(datagramPacket.length)
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // 周期性发送局域网广播发现包
            launch {
                while (isActive) {
                    // Encoded anew each cycle; if encoding fails, that cycle sends nothing and
                    // only waits.
                    val commandResult = GizCommandParser.encodeRequestCommand(DiscoveryDeviceRequestCommand)
                    if (commandResult.isSuccess) {
                        val discoveryDeviceData = commandResult.getOrThrow()
                        try {
                            // The destination is resolved on every cycle, so a changed subnet is
                            // picked up on the next send; a send error is only logged.
                            val datagramPacket = DatagramPacket(
                                discoveryDeviceData,
                                discoveryDeviceData.size,
                                getLocalBroadcastAddress(),
                                DEFAULT_BROADCAST_PORT
                            )
                            controlSocket.send(datagramPacket)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Reached after both failed and successful sends, so the loop paces itself at
                    // 2000 ms until cancelled.
                    delay(DISCOVERY_DEVICE_CYCLE_IN_MILLIS)
                }
            }
        }

        return true
    }

    /**
     * Called from both receiver coroutines, possibly at the same time; packets shorter than
     * MIN_DATAGRAM_PACKET_SIZE bytes are dropped.
     */
    private fun onHandleDeviceDatagramPacket(address: String, port: Int, data: ByteArray) {
        if (data.size < MIN_DATAGRAM_PACKET_SIZE) {
            return
        }
        // Only packets whose first four bytes are 00 00 00 03 go on to decoding.
        if (data[0].toInt() != 0x00 || data[1].toInt() != 0x00 || data[2].toInt() != 0x00 || data[3].toInt() != 0x03) {
            return
        }
        // Decoded as the generic response only to read the command code; the chosen handler
        // decodes the same bytes again into its own type.
        val commandResult = GizCommandParser.decodeResponseCommand<DeviceResponseCommand>(data, DeviceResponseCommand::class.java)
        if (commandResult.isSuccess) {
            val command = commandResult.getOrThrow()
            val commandCode = command.commandCode
            // A discovery reply is accepted under either of two codes: one above the
            // DISCOVERY_DEVICE request code, or DISCOVERY_DEVICE_STATE. Any code other than these
            // and CONFIGURE_NETWORK_STATE is ignored.
            if (commandCode == DeviceCommandConstant.DISCOVERY_DEVICE.commandCode + 1 || commandCode == DeviceCommandConstant.DISCOVERY_DEVICE_STATE.commandCode) {
                onHandleDiscoveryDeviceDatagramPacket(address, data)
            } else if (commandCode == DeviceCommandConstant.CONFIGURE_NETWORK_STATE.commandCode) {
                onHandleConfigureNetworkStateDatagramPacket(address, data)
            }
        }
    }

    private fun onHandleDiscoveryDeviceDatagramPacket(address: String, data: ByteArray) {
        val commandResult = GizCommandParser.decodeResponseCommand<DiscoveryDeviceResponseCommand>(
            data,
            DiscoveryDeviceResponseCommand::class.java
        )
        if (commandResult.isSuccess) {
            val command = commandResult.getOrThrow()
            GizLog.logger.i("udpSocket receive data discoverPackage, mac: " + command.mac + ", ip: " + address)
            // A null result drops the packet without touching the list.
            val gizDevice = GizDeviceManager.registerDevice(command.productKey, command.mac, true)
            if (gizDevice != null) {
                gizDevice.set(DeviceAttribute.DeviceId, command.deviceId)
                // Checked twice: the outer test skips the lock in the usual case, and the inner
                // test ensures that two receivers seeing the same device at once create only one
                // GizLanBaseDeviceHandler.
                if (gizDevice.get(DeviceAttribute.LanCapacity) == null) {
                    synchronized(DeviceAttribute.LanCapacity) {
                        if (gizDevice.get(DeviceAttribute.LanCapacity) == null) {
                            gizDevice.set(
                                DeviceAttribute.LanCapacity,
                                GizLanBaseDeviceHandler(gizDevice)
                            )
                        }
                    }
                }
                // 更新模组信息
                val baseDeviceInstance =
                    gizDevice.get(DeviceAttribute.LanCapacity) as GizLanBaseDeviceHandler
                // Runs on every reply, so devices already listed still get their address and
                // receive time refreshed.
                baseDeviceInstance.onUpdateModuleProfile(GizLanModuleProfile(address, Date()))
                // Shares its lock with deregister, so adding and clearing never interleave; the
                // contains check keeps each device listed once.
                synchronized(lanDeviceList) {
                    if (!lanDeviceList.contains(gizDevice)) {
                        GizLog.logger.i(
                            "insert lan device: " + gizDevice.mac + " " + gizDevice.productKey
                        )
                        lanDeviceList.add(gizDevice)
                        // Publishes a copy, so collectors never observe the mutable list changing.
                        lanDeviceListStream.value = lanDeviceList.toList()
                    }
                }
            }
        }
    }

    private fun onHandleConfigureNetworkStateDatagramPacket(address: String, data: ByteArray) {
        // do nothing
    }

    private fun getLocalBroadcastAddress():InetAddress {
        return runCatching {
            if (wifiManager.dhcpInfo == null){
                InetAddress.getByName("255.255.255.255")
            } else{
                var addr = wifiManager.dhcpInfo.ipAddress
                addr = addr and wifiManager.dhcpInfo.netmask
                addr = addr or wifiManager.dhcpInfo.netmask.inv()
                val quads = ByteArray(4)
                // Taken low byte first to match that order, so quads becomes 192, 168, 1, 255.
                quads[0] = (addr and 0xFF).toByte()
                quads[1] = (addr shr 8 and 0xFF).toByte()
                quads[2] = (addr shr 16 and 0xFF).toByte()
                quads[3] = (addr shr 24 and 0xFF).toByte()
                InetAddress.getByAddress(quads)
            }
        }.getOrElse { 
            InetAddress.getByName("255.255.255.255")
        }
    }

    /**
     * DatagramPacket包大小请大于8，用于判断handle功能码
     */
    private const val MIN_DATAGRAM_PACKET_SIZE = 8

    private val lanDeviceList = mutableListOf<GizDevice>()

    private val lanDeviceListStream = MutableStateFlow<List<GizDevice>>(emptyList())

    /**
     * Stays false until the report port binds.
     */
    private var isStartDiscoverDevice = false

    internal fun lanDeviceListStream(): Flow<List<GizDevice>> {
        // Only the first call that binds the report port starts the sockets; every call returns a
        // view of the same flow.
        if (!isStartDiscoverDevice) {
            isStartDiscoverDevice = startDiscoverDeviceService()
        }
        return lanDeviceListStream.asStateFlow()
    }

    /**
     * Publishes an empty list, but the sockets, coroutines and isStartDiscoverDevice are left as
     * they are, so devices that reply again are added back.
     */
    override fun deregister() {
        synchronized(lanDeviceList) {
            lanDeviceList.clear()
            lanDeviceListStream.value = lanDeviceList.toList()
        }
    }

}
