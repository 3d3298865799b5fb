package com.gizwits.smart.sdk

import androidx.startup.InitializationProvider
import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.sdk.common.ProductInfoStruct
import com.gizwits.smart.sdk.common.ServerInfoStruct
import org.robolectric.Robolectric

/**
 * Does the host app's part for tests: runs the manifest's InitializationProvider once per JVM (the
 * SDK's objects live as long as the process, as in an app) and builds configurations.
 */
object TestHost {
    const val PRODUCT_KEY = "0123456789abcdef0123456789abcdef"
    const val PRODUCT_SECRET = "fedcba9876543210fedcba9876543210"
    private var started = false

    fun start() {
        if (!started) {
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            started = true
        }
    }

    fun configuration(server: String? = "127.0.0.1:1") = GizConfiguration(
        "appId0123456789",
        "appSecret0123456",
        listOf(ProductInfoStruct(PRODUCT_KEY, PRODUCT_SECRET)),
        server?.let { ServerInfoStruct(it) },
    )
}
