/*
 * Adds a BLE module profile, readable directly or observed as a nullable StateFlow.
 */
package com.gizwits.smart.sdk.core.capacity

import com.gizwits.smart.sdk.common.GizBleModuleProfile
import kotlinx.coroutines.flow.StateFlow

interface BleCapability : BaseCapability {
    val moduleProfile: GizBleModuleProfile?
    fun subscribeModuleProfile(): StateFlow<GizBleModuleProfile?>
}
