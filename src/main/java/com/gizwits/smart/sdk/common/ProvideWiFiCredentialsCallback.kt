/*
 * Stores caller handlers for provisioning steps; each public setter replaces one internal block
 * that module-internal code can invoke.
 */
package com.gizwits.smart.sdk.common

import com.gizwits.smart.sdk.exception.GizException

/**
 * 配网接口回调
 */
class ProvideWiFiCredentialsCallback {
    /**
     * All three blocks default to no-ops, so invoking an unregistered one does nothing.
     */
    internal var onNetworkConnectedBlock: () -> Unit = {}
    internal var onDeviceRegisteredBlock: () -> Unit = {}
    internal var onCompletionBlock: (GizException?) -> Unit = {}

    // 已成功连接到路由器
    fun onNetworkConnected(block: () -> Unit) {
        onNetworkConnectedBlock = block
    }

    // 已注册到手机
    fun onDeviceRegistered(block: () -> Unit) {
        onDeviceRegisteredBlock = block
    }

    // 配网结果
    fun onCompletion(action: (error: GizException?) -> Unit) {
        onCompletionBlock = action
    }

}
