/*
 * Timer sync states mapped to integer codes; fromValue returns null for unknown codes.
 */
package com.gizwits.smart.sdk.core.network.model

enum class GizTimerSyncStatus(val value: Int) {
    SYNCHING(0),
    SUCCESS(1),
    FAIL(2);

    companion object {
        fun fromValue(value: Int): GizTimerSyncStatus? = values().find { it.value == value }
    }
}
