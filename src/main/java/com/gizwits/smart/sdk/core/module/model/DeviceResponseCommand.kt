/*
 * Reply base: null from checkParameters means valid, and subclasses override it to reject.
 */
package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException

open class DeviceResponseCommand : DeviceCommand(0, 0) {
    open fun checkParameters(): GizParseException? {
        return null
    }
}
