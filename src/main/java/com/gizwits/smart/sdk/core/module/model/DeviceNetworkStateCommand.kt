package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.parser.BaseParser

/**
 * The module's network state report (cmd 0x19) while it joins the router: one status byte, compared
 * with DeviceInfo.NETWORK_STA_UNASSOCIATED / NETWORK_WIFI_CONNECTED.
 */
internal class DeviceNetworkStateCommand : BaseParser() {
    override var cmd: Int = DeviceStateCommand.DeviceNetworkState.code

    var networkStatus: Int = -1

    override fun parse(data: ByteArray): DeviceNetworkStateCommand {
        super.parse(data)
        networkStatus = content.firstOrNull()?.toInt()?.and(0xFF) ?: -1
        return this
    }
}
