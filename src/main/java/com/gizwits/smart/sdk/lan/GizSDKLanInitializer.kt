/*
 * AndroidX App Startup runs this to call GizLanModuleFactory.initialize with the Context.
 */
package com.gizwits.smart.sdk.lan

import android.content.Context
import androidx.startup.Initializer
import com.gizwits.smart.sdk.GizSDKInitializer

internal class GizSDKLanInitializer: Initializer<Unit> {
    override fun create(context: Context) {
        GizLanModuleFactory.initialize(context)
    }

    /**
     * Declaring GizSDKInitializer here makes App Startup run it before create.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(GizSDKInitializer::class.java)
    }
}
