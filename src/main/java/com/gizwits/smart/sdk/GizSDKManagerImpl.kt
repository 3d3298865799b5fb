/*
 * Holds the SDK's process-wide state and drives its lifecycle. initialize must run first: it
 * stores the application context, roots the device and user managers under rootJob, sets up
 * logging and emits a foreground signal whenever the process lifecycle starts. initSDK then stores
 * the configuration, points the data point repository and OpenAPI source at its server, raises the
 * registered flag and schedules the crash handler once. deregister lowers the flag, resets the
 * filter, tears down the user and device managers, then runs the listeners.
 */
package com.gizwits.smart.sdk

import android.content.Context

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.sdk.core.data.repository.DataPointConfigRepository
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.exception.GizException
import com.gizwits.smart.sdk.log.GizLog

import kotlin.Result
import kotlin.Unit

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal object GizSDKManagerImpl {
    lateinit var applicationContext: Context
    /**
     * This is the parent job of the device and user managers, so a failure in one child does not
     * cancel the others.
     */
    val rootJob = SupervisorJob()
    private lateinit var registeredConfiguration: GizConfiguration
    /**
     * This is the single source for isRegistered: initSDK sets it true and deregister sets it
     * false.
     */
    internal val isRegisteredStream = MutableStateFlow<Boolean>(false)
    /**
     * When false, isValidProductKey accepts any key; deregister resets it to true.
     */
    private var isDeviceFilterEnabled = true
    /**
     * Because it is a set, adding the same lambda instance twice runs it only once. Access goes
     * through the set's own lock.
     */
    private val onDeregisterListeners = mutableSetOf<() -> Unit>() // Initialize as empty set
    /**
     * This guard makes the delayed crash handler launch at most once, even when initSDK runs
     * repeatedly.
     */
    private var isInitCrashHandler = false
    val isRegisteredStateStream: StateFlow<Boolean> = isRegisteredStream.asStateFlow()

    /**
     * 前台信号，由 [DefaultLifecycleObserver.onStart] 推入。
     *
     * extraBufferCapacity = 1：订阅者稍慢时也能缓存一次未消费事件。
     */
    private val appForegroundSignalStream = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val appForegroundStream: SharedFlow<Unit> = appForegroundSignalStream.asSharedFlow()

    val configuration: GizConfiguration
        // This throws before initSDK and after deregister. The old configuration object is kept
        // but not returned. Not synchronized: GizDeviceManager calls this and isRegistered while
        // holding its own lock, which deregister takes while holding this object's.
        get() = if (GizSDKManager.isRegistered) {
            registeredConfiguration
        } else throw GizException.SDK_NOT_REGISTERED

    suspend fun getProductDataPointConfig(productKey: String): String? {
        return DataPointConfigRepository.getInstance().getDataPointConfig(productKey)
    }

    val isRegistered: Boolean
        get() = isRegisteredStream.value

    /**
     * applicationContext and the device manager's job are lateinit, so setDebug and registerDevice
     * depend on this running first.
     */
    internal fun initialize(context: Context) {
        this.applicationContext = context.applicationContext
        GizDeviceManager.initialize(rootJob)
        GizUserManagerImpl.initialize(rootJob)
        GizLog.initializeTimber(false, context)
        setupAppLifecycleObserver()

    }

    /**
     * 注册前台监听，每次 [DefaultLifecycleObserver.onStart] 时向 [appForegroundStream] 发送一次事件。
     */
    private fun setupAppLifecycleObserver() {

        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // tryEmit：缓冲区满时丢弃，不挂起也不抛错。
                appForegroundSignalStream.tryEmit(Unit)
            }
        })
    }

    internal fun setDebug(debug: Boolean) {
        GizLog.initializeTimber(debug, applicationContext)
    }

    /**
     * 在注册 SDK 时，根据配置初始化内部数据。
     *
     * @param configuration 必须的 SDK 注册配置，业务级信息。
     */
    @Synchronized
    internal fun initSDK(configuration: GizConfiguration) {
        // An earlier registration is only logged here, and the rest of the method still applies
        // the new configuration.
        if (isRegisteredStream.value) {
            GizLog.logger.i("SDK is Init")
        }
        // The default server is written into the caller's configuration object itself.
        if (configuration.serverInfo == null) {
            configuration.serverInfo = GizConfiguration.getDefaultServer()
        }
        this.registeredConfiguration = configuration
        DataPointConfigRepository.getInstance().initWithDomain(configuration.serverInfo!!.openAPIInfo)
        OpenApiDataSource.updateServerInfo(configuration.serverInfo!!)
        // The flag is raised only after the repository and data source have been configured, so
        // observers of isRegisteredStateStream see the server already set.
        isRegisteredStream.value = true
        initCrashHandler()
    }

    private fun initCrashHandler() {
        if (!isInitCrashHandler) {
            isInitCrashHandler = true
            // GlobalScope is not tied to rootJob, so deregister does not cancel this launch.
            GlobalScope.launch { crashHandler() }
        }
    }

    /**
     * Installs the handler about 1000 ms later, replacing whatever default handler is set then.
     */
    private suspend fun crashHandler() {
        delay(1000)
        Thread.setDefaultUncaughtExceptionHandler(CustomUncaughtExceptionHandler())
    }

    /**
     * Get the registered device by its ID.
     *
     * @param id The ID of the device to retrieve.
     * @return The registered device if the SDK is registered, null otherwise.
     */
    internal fun getRegisteredDevice(id: String): GizDevice? {
        // Returns null while the SDK is unregistered, because the device manager checks
        // isRegistered.
        return GizDeviceManager.getRegisteredDevice(id)
    }

    internal fun isValidProductKey(productKey: String): Boolean {
        // With the filter off this returns true even before registration, for example for any key
        // while unregistered.
        if (!this.isDeviceFilterEnabled) return true
        // This check runs before the configuration getter, which would otherwise throw.
        if (isRegisteredStream.value == false) return false
        // Linear scan: with product infos "pk1" and "pk2", "pk2" matches on the second entry,
        // while "pk3" falls through to false.
        configuration.productInfos.forEach {
            if (productKey == it.productKey) {
                return true
            }
        }
        return false
    }

    internal val userManager: GizUserManager
        get() = GizUserManagerImpl

    /**
     * Listeners are never removed, so each one runs on every later deregister.
     */
    fun onDeregister(block: () -> Unit) {
        synchronized(onDeregisterListeners) {
            onDeregisterListeners.add(block)
        }
    }

    fun setDeviceFilterEnabled(enabled: Boolean) {
        this.isDeviceFilterEnabled = enabled
    }


    suspend fun feedback(uploadLog: Boolean, contact: String, content: String): Result<Unit> {
        return GizLog.userFeedback(uploadLog, contact, content)
    }


    /**
     * Any exception from either cleanup call propagates to the caller; otherwise the result is
     * always success.
     */
    suspend fun cleanCache(): Result<Unit> {
        GizLog.logger.i("cleanCache Start.")
        GizLog.cleanCache()
        DataPointConfigRepository.getInstance().cleanCache()
        GizLog.logger.i("cleanCache End.")
        return Result.success(Unit)
    }

    @Synchronized
    internal fun deregister() {
        // A second call returns here, so the managers and listeners run once per registration.
        if (!isRegisteredStream.value) return
        // The flag is cleared before teardown, so the configuration getter and registerDevice
        // already treat the SDK as unregistered while it runs.
        isRegisteredStream.value = false
        isDeviceFilterEnabled = true

        GizUserManagerImpl.deregister()
        GizDeviceManager.deregister()
        // Listeners run while this object's monitor and the set's lock are both held.
        synchronized(onDeregisterListeners) {
            onDeregisterListeners.forEach { it() }
        }
    }
}
