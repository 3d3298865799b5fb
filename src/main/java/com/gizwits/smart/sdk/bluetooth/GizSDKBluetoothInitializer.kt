/*
 * Hands the application context to GizBluetoothModuleFactory at startup; androidx.startup runs
 * GizSDKInitializer first.
 */
package com.gizwits.smart.sdk.bluetooth

import android.content.Context
import androidx.startup.Initializer
import com.gizwits.smart.sdk.GizSDKInitializer

internal class GizSDKBluetoothInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        GizBluetoothModuleFactory.initialize(context)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(GizSDKInitializer::class.java)
    }
}
