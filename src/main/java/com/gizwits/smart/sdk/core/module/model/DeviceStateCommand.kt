package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException

abstract class DeviceStateCommand : DeviceCommand(0, 0) {

    /**
     * Unlike responses, every state report must supply its own validation.
     */
    abstract fun checkParameters(): GizParseException?

    /**
     * The module's network state report, read by DeviceNetworkStateCommand.
     */
    object DeviceNetworkState {
        val code = DeviceCommandConstant.CONFIGURE_NETWORK_STATE.commandCode
    }
}
