/*
 * Reply to a data-point write with no fields of its own; every payload passes checkParameters.
 */
package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException

class WriteDataPointResponseCommand : DeviceResponseCommand() {

    override fun checkParameters(): GizParseException? {
        return null
    }
}
