/*
 * Suspends 500 ms, then starts service discovery; cancelling during the delay skips discovery
 * entirely.
 */
package com.gizwits.smart.sdk.bluetooth

import android.bluetooth.BluetoothGatt
import kotlinx.coroutines.delay

/**
 * 延迟后发现服务的辅助函数
 *
 * 延迟 500ms 后调用 gatt.discoverServices()
 */
internal suspend fun discoverServicesAfterDelay(gatt: BluetoothGatt) {
    delay(500)
    gatt.discoverServices()
}
