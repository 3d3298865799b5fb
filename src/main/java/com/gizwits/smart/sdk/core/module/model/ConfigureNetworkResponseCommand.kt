/*
 * Reply to network configuration with no fields of its own; any payload passes validation.
 */
package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException

class ConfigureNetworkResponseCommand : DeviceResponseCommand() {

    override fun checkParameters(): GizParseException? {
        return null
    }
}
