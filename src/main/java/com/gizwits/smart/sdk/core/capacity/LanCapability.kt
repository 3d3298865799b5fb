/*
 * Adds a nullable LAN module profile to the base contract, read directly or observed.
 */
package com.gizwits.smart.sdk.core.capacity

import com.gizwits.smart.sdk.common.GizLanModuleProfile
import kotlinx.coroutines.flow.StateFlow

interface LanCapability : BaseCapability {
    val moduleProfile: GizLanModuleProfile?
    fun subscribeModuleProfile(): StateFlow<GizLanModuleProfile?>

}
