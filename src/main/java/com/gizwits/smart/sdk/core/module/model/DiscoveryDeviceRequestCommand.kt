package com.gizwits.smart.sdk.core.module.model

/**
 * 发现设备请求
 *
 */
internal object DiscoveryDeviceRequestCommand : DeviceRequestCommand(DeviceCommandConstant.DISCOVERY_DEVICE)
