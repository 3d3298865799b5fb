/*
 * Shared READ_DEVICE_INFO (0x13) request object with sn 0.
 */
package com.gizwits.smart.sdk.core.module.model

object ReadDeviceInfoRequestCommand : DeviceRequestCommand(DeviceCommandConstant.READ_DEVICE_INFO)
