/*
 * Single shared bind request: cmd BIND_DEVICE (0x06), sn 0.
 */
package com.gizwits.smart.sdk.core.module.model

object BindDeviceRequestCommand : DeviceRequestCommand(DeviceCommandConstant.BIND_DEVICE)
