/*
 * Tracks one device's attributes in a lock-guarded map and mirrors each value into a per-key
 * StateFlow, so callers can read a value once or subscribe to it. The constructor seeds the
 * identity attributes and starts a background load of the product's data point config. That load
 * fills the config text, the parsed config and the product name. Bind, unbind and info updates go
 * through GizUserManagerImpl and write the result back into the attributes only on success. All
 * coroutines run under a SupervisorJob tied to the parent job, and deregister stops the config
 * load and runs the registered listeners.
 */
package com.gizwits.smart.sdk

import com.gizwits.smart.sdk.common.DataPointConfig
import com.gizwits.smart.sdk.common.DataPointStatusType
import com.gizwits.smart.sdk.common.DataPointStatusTypeDeserializer
import com.gizwits.smart.sdk.common.DataPointType
import com.gizwits.smart.sdk.common.DataPointTypeDeserializer
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.core.data.repository.DataPointConfigRepository
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.exception.GizException
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.json.JSONObject

internal class GizDeviceImpl(
    parentJob: Job,
    override val id: String,
    override val productKey: String,
    override val mac: String,
) : GizDevice {

    private val dataPointConfigRepository = DataPointConfigRepository.getInstance()

    /**
     * Being a child of parentJob, cancelling the parent also cancels every coroutine in
     * deviceScope; being a supervisor, one failed child does not cancel its siblings.
     */
    override val deviceJob: Job = SupervisorJob(parentJob)

    private val openApiDataSource = OpenApiDataSource.getInstance()

    private val deviceScope = CoroutineScope(deviceJob)

    private val attributes = mutableMapOf<DeviceAttribute<Any?>, Any?>()

    private val attributeStreamMap = mutableMapOf<DeviceAttribute<Any?>, MutableStateFlow<Any?>>()

    private val onDeregisterListeners = mutableSetOf<() -> Unit>()

    private var loadingDataPointConfigJob: Job? = null

    /**
     * This block must stay below the map declarations, because set touches both maps. ProductKey
     * is written before the load is launched, so the load's non-null read of it holds.
     */
    init {
        this[DeviceAttribute.ProductKey] = productKey
        this[DeviceAttribute.Mac] = mac
        this[DeviceAttribute.Id] = id

        asyncLoadingDataPointConfig()

    }

    override fun subscribeProductName() = monitor(DeviceAttribute.ProductName)

    override fun subscribeDeviceId() = monitor(DeviceAttribute.DeviceId)

    override fun subscribeDevicePasscode() = monitor(DeviceAttribute.DevicePasscode)

    /**
     * A null or false IsBind becomes false. Each call builds a new StateFlow, which keeps
     * collecting upstream for 5 s after its last subscriber leaves.
     */
    override fun subscribeBoundState() = monitor(DeviceAttribute.IsBind)
        .map { it == true }
        .stateIn(
            scope = deviceScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = false
        )

    /**
     * The map is written before the flow, so a subscriber woken by the new value reads the same
     * value through get. StateFlow skips a value equal to the current one, so setting the same
     * value twice emits once.
     */
    @Synchronized
    operator fun <T> set(attributeKey: DeviceAttribute<T>, attributeValue: T) {
        attributes[attributeKey] = attributeValue
        attributeStreamOf(attributeKey).value = attributeValue
    }

    fun <T> monitor(attributeKey: DeviceAttribute<T>) = attributeStreamOf(attributeKey).asStateFlow()

    /**
     * An attribute that was never set returns null. The cast is unchecked and relies on set having
     * stored a T under this key.
     */
    @Synchronized
    operator fun <T> get(attributeKey: DeviceAttribute<T>): T? = attributes[attributeKey] as T?

    override suspend fun unBind(): Result<Unit> {
        // Without a DeviceId the server is not called, and the result is GIZ_SDK_DEVICE_NOT_BOUND.
        return this[DeviceAttribute.DeviceId]?.let {
            GizUserManagerImpl.unbindDevice(it).onSuccess {
                this[DeviceAttribute.IsBind] = false
            }
        } ?: Result.failure(GizException.GIZ_SDK_DEVICE_NOT_BOUND)
    }

    override suspend fun bind(devAlias: String?, remark: String?): Result<Unit> {
        return GizUserManagerImpl.bindDevice(mac, productKey, devAlias, remark) .onSuccess {
            this[DeviceAttribute.IsBind] = true
        }
    }

    override suspend fun updateDeviceInfo(
        devAlias: String?,
        remark: String?
    ): Result<Unit> {
        return this[DeviceAttribute.DeviceId]?.let {
            GizUserManagerImpl.updateDeviceInfo(it, devAlias, remark)
                .onSuccess {
                    // A null argument leaves the local Name or Remark as it was, even though the
                    // server call still runs.
                    if (devAlias != null) {
                        this[DeviceAttribute.Name] = devAlias
                    }
                    if (remark != null) {
                        this[DeviceAttribute.Remark] = remark
                    }
                }
        } ?: return Result.failure(GizException.GIZ_SDK_DEVICE_NOT_BOUND)
    }

    override suspend fun register(): Result<Unit> {
        return openApiDataSource.registerDevice(mac, productKey, false, null, null)
    }

    /**
     * The flow for a key is created on first use with null, so a monitor taken before any set
     * still receives later values. Runs under the same lock as set, so the map is never written
     * from two threads at once.
     */
    @Synchronized
    private fun <T> attributeStreamOf(attributeKey: DeviceAttribute<T>) : MutableStateFlow<T> {
        if (attributeStreamMap[attributeKey] == null) {
            synchronized(attributeKey) {
                if (attributeStreamMap[attributeKey] == null) {
                    attributeStreamMap[attributeKey] = MutableStateFlow(null)
                }
            }
        }

        return attributeStreamMap[attributeKey] as MutableStateFlow<T>
    }

    fun subscribeDataPointConfigText() = monitor(DeviceAttribute.DataPointConfigText)

    override fun subscribeDataPointConfig() = monitor(DeviceAttribute.DataPointConfig)

    private fun asyncLoadingDataPointConfig() {

        // If no config text comes back, nothing is set and the config flows stay null. A parse
        // exception fails only this child job, because the parent is a supervisor.
        loadingDataPointConfigJob = deviceScope.launch(Dispatchers.IO) {
            val productKey = this@GizDeviceImpl[DeviceAttribute.ProductKey]!!
            val configText = dataPointConfigRepository.getDataPointConfig(productKey)
            if (configText != null) {
                // The raw text is published before parsing, so text subscribers get it even if
                // parsing throws.
                this@GizDeviceImpl[DeviceAttribute.DataPointConfigText] = configText

                val dataPointConfig = jsonParser.fromJson(configText, DataPointConfig::class.java)
                this@GizDeviceImpl[DeviceAttribute.DataPointConfig] = dataPointConfig

                //设置产品名称
                runCatching {
                    val productName = dataPointConfig.name
                    if (!productName.isNullOrEmpty()) {
                        this@GizDeviceImpl[DeviceAttribute.ProductName] = productName
                    }
                }
            }
        }

    }

    private fun stopAsyncLoadingDataPointConfig() {
        loadingDataPointConfigJob?.cancel()
    }

    internal fun onDeregister(block: () -> Unit) {
        synchronized(onDeregisterListeners) {
            onDeregisterListeners.add(block)
        }
    }

    /**
     * Listeners run in the order they were added, while holding the set's lock. They are not
     * removed, so a second call runs them again.
     */
    internal fun deregister() {
        stopAsyncLoadingDataPointConfig()
        synchronized(onDeregisterListeners) {
            onDeregisterListeners.forEach {
                it()
            }
        }
    }

    /**
     * The gson instance applies SerializedNameExclusionStrategy only to the module profiles below.
     */
    override fun toJsonObject(): JSONObject {
        val gson = GsonBuilder()
            .setExclusionStrategies(SerializedNameExclusionStrategy())
            .create()

        val jsonData = JSONObject()

        jsonData.put("id", id)
        jsonData.put("mac", mac)
        jsonData.put("name", get(DeviceAttribute.Name))
        jsonData.put("remark", get(DeviceAttribute.Remark))
        jsonData.put("productKey", productKey)
        // Reads the same value as get(DeviceAttribute.DeviceId), through the flow instead of the
        // map.
        jsonData.put("did", subscribeDeviceId().value)
        // org.json drops a key whose value is put as null. An unset IsBind therefore leaves no
        // isBind key, and an unset Name is caught by the check below.
        jsonData.put("isBind", this[DeviceAttribute.IsBind])
        // A device without an alias still gets an empty name.
        if (jsonData.isNull("name")) jsonData.put("name", "")

        // Each capability starts as inactive, with netStatus 0, not logged in and an empty
        // profile. The blocks below overwrite these fields only when that capacity attribute is
        // set.
        val bleCapacityJson = JSONObject("{\"name\": \"BLE\", \"isActive\": false, \"netStatus\": 0, \"isLogin\": false, \"profile\": {}}")
        val lanCapacityJson = JSONObject("{\"name\": \"LAN\", \"isActive\": false, \"netStatus\": 0, \"isLogin\": false, \"profile\": {}}")
        val mqttCapacityJson = JSONObject("{\"name\": \"MQTT\", \"isActive\": false, \"netStatus\": 0, \"isLogin\": false, \"profile\": {}}")

        get(DeviceAttribute.BleCapacity)?.let {
            bleCapacityJson.put("isActive", true)
            bleCapacityJson.put("netStatus", it.status.toInt())
            bleCapacityJson.put("isLogin", it.getIsLogin())
            it.moduleProfile?.let { profileData ->
                val profile = JSONObject(gson.toJson(profileData))
                bleCapacityJson.put("profile", profile)
            }
        }
        get(DeviceAttribute.LanCapacity)?.let {
            lanCapacityJson.put("isActive", true)
            lanCapacityJson.put("netStatus", it.status.toInt())
            lanCapacityJson.put("isLogin", it.getIsLogin())
            it.moduleProfile?.let { profileData ->
                val profile = JSONObject(gson.toJson(profileData))
                lanCapacityJson.put("profile", profile)
            }
        }
        get(DeviceAttribute.MqttCapacity)?.let {
            mqttCapacityJson.put("isActive", true)
            mqttCapacityJson.put("netStatus", it.status.toInt())
            mqttCapacityJson.put("isLogin", it.getIsLogin())
            it.moduleProfile?.let { profileData ->
                val profile = JSONObject(gson.toJson(profileData))
                mqttCapacityJson.put("profile", profile)
            }
        }

        jsonData.put("bleCapability", bleCapacityJson)
        jsonData.put("lanCapability", lanCapacityJson)
        jsonData.put("mqttCapability", mqttCapacityJson)

        return jsonData
    }

    private companion object {

        /**
         * One parser is shared by every device. The two type adapters decode the data point type
         * and status fields. Lenient mode accepts config text that is not strictly valid JSON.
         */
        private val jsonParser = GsonBuilder()
            .registerTypeAdapter(DataPointType::class.java, DataPointTypeDeserializer())
            .registerTypeAdapter(
                DataPointStatusType::class.java,
                DataPointStatusTypeDeserializer()
            )
            .disableHtmlEscaping()
            .setLenient()
            .create()

    }
}
