/*
 * Groups device IDs into failed and successful lists as one immutable value.
 */
package com.gizwits.smart.sdk.core.data.model

data class BoundDevicesInfo(val failedDeviceIds:List<String>, val successfulDeviceIds: List<String>)
