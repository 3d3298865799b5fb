/*
 * Defines typed keys for device attributes. Each object names one attribute, and its type
 * parameter fixes the value type that belongs under that key, so a lookup by key can return a
 * typed value.
 */
package com.gizwits.smart.sdk.common

import com.gizwits.smart.sdk.core.capacity.BleCapability
import com.gizwits.smart.sdk.core.capacity.LanCapability
import com.gizwits.smart.sdk.core.capacity.MqttCapability

/**
 * Because the interface is sealed, every key is one of the objects declared here. Inside it, the
 * name DataPointConfig refers to the key object, so that key's value type is written fully
 * qualified.
 */
sealed interface DeviceAttribute<T> {

    /**
     * 设备唯一标志
     */
    object Id : DeviceAttribute<String>

    /**
     * 产品唯一标志
     */
    object ProductKey : DeviceAttribute<String>

    /**
     * 设备 mac 地址
     */
    object Mac : DeviceAttribute<String>

    /**
     * 设备名称
     */
    object Name : DeviceAttribute<String>

    /**
     * 设备备注名
     */
    object Remark : DeviceAttribute<String>

    /**
     * 产品名称
     */
    object ProductName : DeviceAttribute<String>

    object DevicePasscode : DeviceAttribute<String>

    /**
     * 设备云端唯一标志
     */
    object DeviceId : DeviceAttribute<String>

    /**
     * 设备数据点配置文本
     */
    object DataPointConfigText : DeviceAttribute<String>

    /**
     * 设备数据点配置
     */
    object DataPointConfig : DeviceAttribute<com.gizwits.smart.sdk.common.DataPointConfig>
    /**
     * IsBind is the only Boolean key, and the three capacity keys carry capability objects from
     * the core capacity package.
     */
    object IsBind : DeviceAttribute<Boolean>

    /**
     * 蓝牙能力项
     */
    object BleCapacity : DeviceAttribute<BleCapability>

    /**
     * 局域网能力项
     */
    object LanCapacity : DeviceAttribute<LanCapability>

    /**
     * 云能力项
     */
    object MqttCapacity : DeviceAttribute<MqttCapability>

    /**
     * 设备序列号
     */
    object Sno : DeviceAttribute<String>
}
