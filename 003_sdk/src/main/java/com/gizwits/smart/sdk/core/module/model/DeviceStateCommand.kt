package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException

abstract class DeviceStateCommand : DeviceCommand(0, 0) {

    /**
     * Unlike responses, every state report must supply its own validation.
     */
    abstract fun checkParameters(): GizParseException?
}
