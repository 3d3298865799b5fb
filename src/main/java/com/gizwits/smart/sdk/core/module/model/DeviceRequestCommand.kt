/*
 * Outgoing command that takes cmd from a constant; sn defaults to 0.
 */
package com.gizwits.smart.sdk.core.module.model

open class DeviceRequestCommand(requestCommand: DeviceCommandConstant, serialNumberParam: Int = 0) : DeviceCommand(requestCommand.commandCode, serialNumberParam)
