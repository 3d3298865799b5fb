package com.gizwits.smart.sdk.example

import android.provider.Settings
import androidx.startup.InitializationProvider
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.sdk.common.ProductInfoStruct
import com.gizwits.smart.sdk.common.ServerInfoStruct
import com.gizwits.smart.sdk.core.data.model.UserState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The host app's part, run by Robolectric as the app: the manifest's InitializationProvider starts
 * the SDK's initializers, then the app registers with a configuration pointing at the stand-ins on
 * this machine (-Dexample.server=host:port) and prints what the SDK reports.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() = runBlocking {
        // The device's own id, which anonymous login sends (Robolectric's device has none).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "example-device-01")
        Robolectric.setupContentProvider(InitializationProvider::class.java)

        val server = System.getProperty("example.server", "127.0.0.1:8443")
        GizSDKManager.initSDK(
            GizConfiguration(
                appID = "exampleAppId0001",
                appSecret = "exampleSecret001",
                productInfos = listOf(ProductInfoStruct("0123456789abcdef0123456789abcdef", "fedcba9876543210fedcba9876543210")),
                serverInfo = ServerInfoStruct(server),
            )
        )
        val configuration = GizSDKManager.configuration
        println("isRegistered=${GizSDKManager.isRegistered}")
        println("configuration: appID=${configuration.appID} server=${configuration.serverInfo?.openAPIInfo} " +
            "productKeys=${configuration.productInfos.map { it.productKey }}")

        val users = GizSDKManager.getUserManager()
        println("loginByAnonymous: ${users.loginByAnonymous()}")
        println("user state: ${withTimeout(10_000) { users.subscribeUserState().first { it is UserState.Logged } }}")

        GizSDKManager.deregister()
        println("isRegistered=${GizSDKManager.isRegistered}")
    }
}
