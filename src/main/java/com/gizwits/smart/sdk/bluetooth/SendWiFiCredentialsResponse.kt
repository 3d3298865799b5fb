/*
 * Turns the device's reply to sent WiFi credentials into a Result by reading the first matching
 * command from the receive stream. A 2500 ms timeout bounds the wait.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.core.module.filterDeviceCommand
import com.gizwits.smart.sdk.core.module.model.ConfigureNetworkResponseCommand
import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.parser.BaseParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits for the device's response to the sent WiFi credentials
 *
 */
internal class SendWiFiCredentialsResponse(private val handler: GizBleDeviceHandler) {
    suspend operator fun invoke(): Result<ConfigureNetworkResponseCommand> {
        val accepted =
            withTimeoutOrNull(2500) {
                handler.receiveCommandStream()
                    .filterDeviceCommand(V2_EXTENDED_CONFIG_RESPONSE_COMMAND, V2_EXTENDED_CONFIG_EVENT_COMMAND)
                    .mapNotNull { rawResponse ->
                        val parser = BaseParser().parse(rawResponse)
                        // First content byte carries the state; unrelated states are skipped
                        parser.content.firstOrNull()?.let {
                            // toUByte keeps bytes above 0x7F positive, so 0xFF becomes 255 rather
                            // than -1.
                            val state = it.toUByte().toInt()
                            when (parser.cmd) {
                                // An event frame counts only as the connecting-router state; any
                                // other state maps to null, so first() keeps waiting.
                                V2_EXTENDED_CONFIG_EVENT_COMMAND ->
                                    if (state == GizWiFiActivatorEvent.EVENT_CONNECTING_ROUTER.intValue) true else null
                                // A response frame always decides: 0 accepts, and any other value,
                                // such as 1, rejects.
                                V2_EXTENDED_CONFIG_RESPONSE_COMMAND -> state == 0
                                else -> null
                            }
                        }
                    }
                    .first()
            }
        // Null means timeout, true means success, and false means the device rejected the command.
        return when {
            accepted == null -> Result.failure(GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT)
            accepted -> Result.success(ConfigureNetworkResponseCommand())
            else -> Result.failure(GizCtrlException.GIZ_SDK_DEVICE_CONTROL_WITH_INVALID_COMMAND)
        }
    }
}
