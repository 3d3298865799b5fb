/*
 * AndroidX App Startup initializer that passes the context to GizSDKManagerImpl.initialize. It
 * declares no dependencies.
 */
package com.gizwits.smart.sdk

import android.content.Context
import androidx.startup.Initializer

class GizSDKInitializer : Initializer<Unit> {

    override fun create(context: Context) {
        GizSDKManagerImpl.initialize(context)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
