/*
 * Holds the process-wide SDK state: the application context, one supervisor job shared by the
 * device and user managers, the active configuration, and a registration flag published as a
 * StateFlow. initialize must run before setDebug, because it sets applicationContext. initSDK
 * stores the configuration, using the default server if none is given. It points the data point
 * repository and the OpenAPI source at that server and sets the flag to true. getConfiguration
 * reads the configuration only while registered. deregister clears the flag, re-enables the device
 * filter, deregisters the user and device managers, then runs every onDeregister listener.
 */
package com.gizwits.smart.sdk

import android.content.Context
import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.sdk.core.data.repository.DataPointConfigRepository
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.exception.GizException
import com.gizwits.smart.sdk.log.GizLog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal object GizSDKManagerImpl {

    lateinit var applicationContext: Context

    /**
     * Because this is a SupervisorJob, a failing child does not cancel its siblings. initialize
     * hands it to both the device and user managers.
     */
    val rootJob: Job = SupervisorJob()

    private lateinit var configuration: GizConfiguration

    internal val isRegisteredStream = MutableStateFlow(false)

    val isRegisteredStateStream = isRegisteredStream.asStateFlow()

    private var isDeviceFilterEnabled = true

    private val onDeregisterListeners = mutableSetOf<() -> Unit>()

    @Synchronized
    fun getConfiguration(): GizConfiguration {
        // The check comes before the lateinit configuration is read, and that field is assigned
        // only in initSDK.
        if (!GizSDKManager.isRegistered) {
            throw GizException.SDK_NOT_REGISTERED
        }
        return configuration
    }

    suspend fun getProductDataPointConfig(productKey: String): String? {
        return DataPointConfigRepository.getInstance().getDataPointConfig(productKey)
    }

    @Synchronized
    fun isRegistered(): Boolean {
        return isRegisteredStream.value
    }

    internal fun initialize(context: Context) {
        applicationContext = context.applicationContext
        GizDeviceManager.initialize(rootJob)
        GizUserManagerImpl.initialize(rootJob)

        GizLog.initializeTimber(debug = false, context)
    }

    internal fun setDebug(debug: Boolean) {
        GizLog.initializeTimber(debug, applicationContext)
    }

    @Synchronized
    internal fun initSDK(configuration: GizConfiguration) {
        // A repeat call only logs here. The remaining steps still run and replace the stored
        // configuration.
        if (isRegisteredStream.value) {
            GizLog.logger.i("SDK is Init")
        }
        if (configuration.serverInfo == null) {
            configuration.serverInfo = GizConfiguration.getDefaultServer()
        }
        this.configuration = configuration

        DataPointConfigRepository.getInstance().apply {
            initWithDomain(configuration.serverInfo!!.openAPIInfo)
        }
        
        OpenApiDataSource.updateServerInfo(configuration.serverInfo!!)

        // The flag is set only after the repository and data source point at the new server, so a
        // collector that sees true finds them ready.
        isRegisteredStream.value = true

        initCrashHandler()
    }

    private var isInitCrashHandler = false

    private fun initCrashHandler() {
        // This flag makes repeated initSDK calls install the handler at most once. The handler is
        // set 1000 ms later from GlobalScope, outside rootJob.
        if (!isInitCrashHandler) {
            isInitCrashHandler = true
            GlobalScope.launch {
                delay(1000)
                Thread.setDefaultUncaughtExceptionHandler(CustomUncaughtExceptionHandler())
            }
        }
    }

    internal fun getRegisteredDevice(id: String): GizDevice? {
        return GizDeviceManager.getRegisteredDevice(id)
    }

    /**
     * 校验 ProductKey 是否在配置的 productInfos 中
     */
    internal fun isValidProductKey(productKey: String): Boolean {
        // 未启用设备过滤时，不进行 ProductKey 校验
        if (!isDeviceFilterEnabled) return true
        // 当前注册状态为未注册，视为无效
        if (!isRegisteredStream.value) return false
        // 当前注册状态为已注册，进行 ProductKey 匹配
        return configuration.productInfos.any { productKey == it.productKey }
    }

    internal fun getUserManager(): GizUserManager {
        return GizUserManagerImpl
    }

    fun onDeregister(block: () -> Unit) {
        // This locks on the same set that deregister holds while iterating, so an add waits until
        // notification ends. Listeners are never removed, and a lambda instance already present is
        // not stored twice.
        synchronized(onDeregisterListeners) {
            onDeregisterListeners.add(block)
        }
    }

    fun setDeviceFilterEnabled(enabled: Boolean) {
        isDeviceFilterEnabled = enabled
    }

    suspend fun feedback(uploadLog: Boolean, contact: String, content: String): Result<Unit> {
        return GizLog.userFeedback(uploadLog, contact, content)
    }

    suspend fun cleanCache(): Result<Unit> {
        GizLog.logger.i("cleanCache Start.")
        GizLog.cleanCache()
        DataPointConfigRepository.getInstance().cleanCache()
        GizLog.logger.i("cleanCache End.")
        return Result.success(Unit)
    }

    @Synchronized
    internal fun deregister() {
        // The early return means a second deregister without a new initSDK notifies no one.
        if (!isRegisteredStream.value) {
            return
        }
        isRegisteredStream.value = false
        // The filter goes back to enabled, so after the next initSDK, isValidProductKey checks
        // productInfos again unless it is disabled.
        isDeviceFilterEnabled = true
        GizUserManagerImpl.deregister()
        GizDeviceManager.deregister()
        // 通知 onDeregisterListeners
        synchronized(onDeregisterListeners) {
            for (listener in onDeregisterListeners) {
                listener()
            }
        }
    }
}
