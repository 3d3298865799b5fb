/*
 * Keeps one device's state in a locked attribute map whose values are mirrored into per-key
 * StateFlows, so reads, subscriptions and server calls all go through the same set/get pair. Bind,
 * unbind and info updates call the user manager and, on success, write the new state back so
 * subscribers see it. Commands go out through sendDp, which picks a channel from the stored
 * capacity attributes. The musical rhythm session drives sendDp from recording callbacks, a
 * main-looper handler and GlobalScope coroutines. Construction seeds the identity attributes and
 * starts loading the data point config, and deregister cancels that load and runs the registered
 * listeners.
 */
package com.gizwits.smart.sdk

import android.os.Handler
import android.os.Looper
import com.gizwits.smart.sdk.common.DataPointConfig
import com.gizwits.smart.sdk.common.DataPointStatusType
import com.gizwits.smart.sdk.common.DataPointStatusTypeDeserializer
import com.gizwits.smart.sdk.common.DataPointType
import com.gizwits.smart.sdk.common.DataPointTypeDeserializer
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.Throttler
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import com.gizwits.smart.sdk.core.data.repository.DataPointConfigRepository
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.exception.GizException
import com.gizwits.smart.sdk.light.GizMusicalRhythmData
import com.gizwits.smart.sdk.light.MusicalRhythm
import com.gizwits.smart.sdk.light.MusicalRhythmParse
import com.gizwits.smart.sdk.light.MusicalRhythmParseMode
import com.gizwits.smart.sdk.log.GizLog
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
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
import unnamed.UnPackRegisterDeviceRes
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

internal class GizDeviceImpl(parentJob: Job, override val id: String, override val productKey: String, override val mac: String) : GizDevice {
    /**
     * The getter ignores the backing field and reads the Name attribute, giving "" while it is
     * unset.
     */
    override var name: String = ""
        get() = get<String>(DeviceAttribute.Name) ?: ""

    override var remark: String = ""
        get() = get<String>(DeviceAttribute.Remark) ?: ""

    private val dataPointConfigRepository = DataPointConfigRepository.getInstance()

    /**
     * Child of parentJob, so cancelling the parent cancels all device work, while one failing
     * child coroutine does not cancel its siblings.
     */
    override val deviceJob: Job = SupervisorJob(parentJob)

    private val openApiDataSource = OpenApiDataSource.getInstance()

    private val deviceScope = CoroutineScope(deviceJob)

    private val attributes = mutableMapOf<DeviceAttribute<*>, Any?>()

    /**
     * Filled lazily by getAttributeStream; each key keeps one flow for the device's lifetime, so
     * all subscribers of a key share it.
     */
    private val attributeStreamMap = ConcurrentHashMap<DeviceAttribute<*>, MutableStateFlow<Any?>>()

    private val onDeregisterListeners = mutableSetOf<() -> Unit>()

    private var loadingDataPointConfigJob : Job? = null

    override fun subscribeProductName(): StateFlow<String> = monitor<String>(DeviceAttribute.ProductName)

    override fun subscribeDeviceId(): StateFlow<String> = monitor<String>(DeviceAttribute.DeviceId)

    override fun subscribeDevicePasscode(): StateFlow<String> = monitor<String>(DeviceAttribute.DevicePasscode)

    override fun subscribeBoundState(): StateFlow<Boolean> {
        // An unset IsBind (null) is reported as false. WhileSubscribed(5000) keeps the mapping
        // active for 5 s after the last subscriber leaves, and each call builds a new StateFlow in
        // deviceScope.
        return monitor<Boolean?>(DeviceAttribute.IsBind).map { it ?: false }.stateIn(deviceScope, SharingStarted.WhileSubscribed(5000), false)
    }

    @Synchronized
    operator fun <T> set(attributeKey: DeviceAttribute<out T>, attributeValue: T?) {
        // Map and flow are written under the same lock so get and the flow's value agree; writing
        // a value equal to the current one does not re-emit.
        this.attributes[attributeKey] = attributeValue
        this.getAttributeStream(attributeKey).value = attributeValue
    }

    /**
     * Before the key is first set, the flow's value is null even for a non-null T, e.g.
     * subscribeProductName before the config has loaded.
     */
    fun <T> monitor(attributeKey: DeviceAttribute<out T>): StateFlow<T> = getAttributeStream(attributeKey).asStateFlow() as StateFlow<T>

    @Synchronized
    operator fun <T> get(attributeKey: DeviceAttribute<out T>): T? = this.attributes[attributeKey] as T?

    override suspend fun unBind(): Result<Unit>  {
        // Without a DeviceId no request is made and NOT_BOUND is returned; onSuccess hands back
        // the same Result, so the server's outcome is returned unchanged.
        return get(DeviceAttribute.DeviceId)?.let {
            val data = GizUserManagerImpl.unbindDevice(deviceId = it)

            data.onSuccess {
                this.set(DeviceAttribute.IsBind, false)
            }
        } ?: Result.failure(GizException.GIZ_SDK_DEVICE_NOT_BOUND)
    }

    override suspend fun bind(devAlias: String?, remark: String?): Result<Unit> {
        // Uses mac and productKey rather than DeviceId, so this works before a did is known;
        // IsBind turns true only on success.
        val data = GizUserManagerImpl.bindDevice(mac = this.mac, productKey = this.productKey, devAlias = devAlias, remark = remark)

        data.onSuccess {
            this.set(DeviceAttribute.IsBind, true)
        }

        return data
    }

    override suspend fun updateDeviceInfo(devAlias: String?, remark: String?): Result<Unit>  {
        return get(DeviceAttribute.DeviceId)?.let {
            val data = GizUserManagerImpl.updateDeviceInfo(did = it, devAlias = devAlias, remark = remark)

            data.onSuccess {
                // Only non-null arguments change local attributes, e.g. devAlias "Lamp" with
                // remark null updates Name only.
                devAlias?.let {
                    this.set(DeviceAttribute.Name, it)
                }

                remark?.let {
                    this.set(DeviceAttribute.Remark, it)
                }
            }
        } ?: Result.failure(GizException.GIZ_SDK_DEVICE_NOT_BOUND)
    }

    /**
     * Session state shared between startMusicalRhythm and the callbacks it registers.
     */
    private var musicMode = MusicalRhythmParseMode.ROCK

    /**
     * Brightness endpoints of a beat; with the defaults a beat goes to 100 and then falls back to
     * 0.
     */
    private var musicEndLight = 0
    private var musicStartLight = 100

    private var defaultHue = 180
    /**
     * currentHue starts at 180 and keeps the last accepted hue across sessions.
     */
    private var currentHue = defaultHue

    override suspend fun startMusicalRhythm(
        sensitivity: Int?,
        mode: MusicalRhythmParseMode?,
        callback: (GizMusicalRhythmData) -> Unit
    ): Result<Unit> {
        GizLog.logger.d("startMusicalRhythm")

        // 以恒定节奏发送颜色指令
        val gradientTime : Int = if (mode == MusicalRhythmParseMode.ROCK) 0 else 30

        // The gradient is 0 only when mode is exactly ROCK. ROCK gives 0*10/1000+0.1 = 0.1 s;
        // otherwise 30*10/1000+0.1 = 0.4 s, the delay before a beat's end command.
        val nextRunTime =
            (gradientTime.toDouble()) * 10 / 1000.0 + 0.100  //(云端速度控制单位为10ms)

        musicMode = mode ?: MusicalRhythmParseMode.ROCK
        // SOOTHING rises from 0 to 100 on a beat and ROCK falls from 100 to 0; any other mode
        // keeps the values left by the previous session.
        when (musicMode) {
            MusicalRhythmParseMode.SOOTHING -> {
                musicStartLight = 0
                musicEndLight = 100
            }

            MusicalRhythmParseMode.ROCK -> {
                musicStartLight = 100
                musicEndLight = 0
            }

            else -> {}
        }

        // stopMusicalRhythm builds the same key, so the two calls address the same recording.
        val recordingKey = "${this.mac}${this.productKey}"

        GlobalScope.launch {
            // Switches the light to work_mode 2 and powers it on, showing currentHue at the end
            // brightness with no gradient; it runs in GlobalScope, so deregister does not cancel
            // it.
            val colorDataRaw = MusicalRhythmParse().pack(currentHue.toUInt(), musicEndLight.toByte(), 0)
            this@GizDeviceImpl.sendDp(
                "work_mode" to 0x02,
                "power" to true,
                "music_data" to colorDataRaw
            )
        }

        // One throttler per session, used only for SOOTHING hue updates.
        val throttler = Throttler(200) // 限制每 200ms 执行一次

        // The caller's callback gets every frame before any lighting logic runs.
        MusicalRhythm.startRecording(mac = recordingKey, sensitivityValue = sensitivity) {
            callback(it)

            GizLog.logger.d("fft data: $it")

            // A hue change is accepted only with a nonzero midiValue, a positive hue and a jump of
            // at least 30 from currentHue. From 180, a hue of 200 is ignored and 215 is taken. A null
            // hue counts as 0 and never passes.
            if (it.midiValue != 0 && (it.hue?.toInt() ?: 0) > 0 && abs(currentHue - (it.hue?.toInt() ?: 0)) >= 30) {
                GizLog.logger.d("MusicalRhythm hue change")

                currentHue = it.hue?.toInt() ?: 0

                // In SOOTHING a hue change is sent right away at the current brightness; in other
                // modes the new hue only shows on the next beat.
                if (musicMode == MusicalRhythmParseMode.SOOTHING) {
                    throttler.throttle {
                        val colorDataRaw = MusicalRhythmParse().pack(currentHue.toUInt(), currentLight.toByte(), 0)
                        GlobalScope.launch {
                            this@GizDeviceImpl.sendDp(
                                "music_data" to colorDataRaw
                            )
                        }
                    }
                }
            }

            if (it.isBeat == true) {
                // Each beat cancels the pending end command and schedules a new one. With beats
                // 250 ms apart and a 400 ms end delay, the end never fires between them and the
                // light stays at the start brightness.
                workItem?.let { item -> musicHandler.removeCallbacks(item) }
                workItem = null

                workItem = Runnable {
                    GlobalScope.launch {
                        val colorDataRaw = MusicalRhythmParse().pack(
                            currentHue.toUInt(),
                            musicEndLight.toByte(),
                            gradientTime.toByte()
                        )
                        currentLight = musicEndLight
                        GizLog.logger.d("MusicalRhythm beat end " + colorDataRaw)
                        workItem = null
                        this@GizDeviceImpl.sendDp(
                            "music_data" to colorDataRaw
                        )
                    }
                }

                // Runs on the main looper after nextRunTime*1000 ms, e.g. 100 ms for ROCK.
                musicHandler.postDelayed(workItem!!, (nextRunTime * 1000).toLong())

                GlobalScope.launch {
                    val colorDataRaw = MusicalRhythmParse().pack(
                        currentHue.toUInt(),
                        musicStartLight.toByte(),
                        gradientTime.toByte()
                    )
                    // currentLight records the brightness last sent, which SOOTHING hue updates
                    // reuse.
                    currentLight = musicStartLight
                    GizLog.logger.d("MusicalRhythm beat start " + colorDataRaw)
                    this@GizDeviceImpl.sendDp(
                        "music_data" to colorDataRaw
                    )
                }
            }
        }

        return Result.success(Unit)
    }

    override fun stopMusicalRhythm(): Result<Unit> {
        // Sends work_mode 0 and stops the recording under the same key; currentHue is kept for the
        // next session.
        val recordingKey = "${this.mac}${this.productKey}"
        GlobalScope.launch {
            this@GizDeviceImpl.sendDp(
                "work_mode" to 0
            )
        }
        MusicalRhythm.stopRecording(mac = recordingKey)
        return Result.success(Unit)
    }

    override suspend fun sendDp(vararg dps: Pair<String, Any>): Result<Unit> {
        GizLog.logger.d("target device ${this.mac}")

        // Uses the first channel that is ONLINE_CONTROLLABLE, in the order BLE, LAN, MQTT, and
        // returns that channel's result. If none is, nothing is sent and DEVICE_NOT_READY is
        // returned.
        return if (this.get(DeviceAttribute.BleCapacity)?.status == CapacityStatus.ONLINE_CONTROLLABLE) {
            this.get(DeviceAttribute.BleCapacity)!!.sendDp(*dps)
        } else if (this.get(DeviceAttribute.LanCapacity)?.status == CapacityStatus.ONLINE_CONTROLLABLE) {
            this.get(DeviceAttribute.LanCapacity)!!.sendDp(*dps)
        } else if (this.get(DeviceAttribute.MqttCapacity)?.status == CapacityStatus.ONLINE_CONTROLLABLE)  {
            this.get(DeviceAttribute.MqttCapacity)!!.sendDp(*dps)
        } else {
            Result.failure(GizCtrlException.GIZ_SDK_DEVICE_NOT_READY)
        }
    }

    override suspend fun register(): Result<UnPackRegisterDeviceRes> {
        // Registers with isReset false and no passcode or gateway; the result is returned as is
        // and no attribute is updated.
        return openApiDataSource.registerDevice(mac = this.mac, productKey = this.productKey, isReset = false, passcode = null, gwDid = null)
    }

    private companion object {
        /**
         * One parser shared by all devices, with custom deserializers for the two data point enums
         * and lenient parsing.
         */
        private val jsonParser: Gson = GsonBuilder().registerTypeAdapter(DataPointType::class.java, DataPointTypeDeserializer()).registerTypeAdapter(DataPointStatusType::class.java, DataPointStatusTypeDeserializer()).disableHtmlEscaping().setLenient().create()
    }

    /**
     * Runs after the property initializers above it; ProductKey must be set before the load
     * starts, because the load reads it with !!.
     */
    init {
        set(DeviceAttribute.ProductKey, productKey)
        set(DeviceAttribute.Mac, mac)
        set(DeviceAttribute.Id, id)

        this.asyncLoadingDataPointConfig()
    }

    private fun <T> getAttributeStream(attributeKey: DeviceAttribute<out T>): MutableStateFlow<T?> {
        // Double-checked creation: hits skip the lock, and two first callers for the same key end
        // up with one flow because the second check runs under a lock on the key object.
        if (this.attributeStreamMap[attributeKey] == null) {
            synchronized(attributeKey) {
                if (this.attributeStreamMap[attributeKey] == null) {
                    this.attributeStreamMap[attributeKey] = MutableStateFlow(null)
                }
            }
        }

        return this.attributeStreamMap[attributeKey] as MutableStateFlow<T?>
    }

    /**
     * Posting to the main looper runs the beat-end runnables on the main thread.
     */
    private val musicHandler = Handler(Looper.getMainLooper())

    private var workItem: Runnable? = null

    /**
     * Last beat brightness sent, shared by the beat coroutines and SOOTHING hue updates.
     */
    private var currentLight = 0

    fun subscribeDataPointConfigText(): StateFlow<String> = monitor<String>(DeviceAttribute.DataPointConfigText)

    override fun subscribeDataPointConfig(): StateFlow<DataPointConfig> = monitor<DataPointConfig>(DeviceAttribute.DataPointConfig)

    private fun asyncLoadingDataPointConfig() {
        // Runs on IO inside deviceScope, so deregister or the parent job cancels it.
        loadingDataPointConfigJob = deviceScope.launch(Dispatchers.IO) {
            val productKey = get<String>(DeviceAttribute.ProductKey)!!
            // The coordinator gets the repository's load and invalidate functions, a check that
            // the text parses as DataPointConfig, and a logger called with the attempt count and
            // delay before each retry.
            val configText = dataPointConfigLoadCoordinator.await(productKey, dataPointConfigRepository::getDataPointConfig, isValid = { configText -> runCatching { jsonParser.fromJson(configText, DataPointConfig::class.java) }.getOrNull() != null }, invalidate = dataPointConfigRepository::invalidateDataPointConfig) { attempt, delayMillis -> GizLog.logger.w("[$productKey] Data point config unavailable after $attempt attempt(s), retrying in ${delayMillis}ms") }
            // Parsing again here yields the object; the validity check only tests that parsing
            // succeeds.
            val dataPointConfig: DataPointConfig = jsonParser.fromJson(configText, DataPointConfig::class.java)

            // The text, which commands encode with, is set first: a caller that sees the config
            // can send at once.
            set(DeviceAttribute.DataPointConfigText, configText)
            set(DeviceAttribute.DataPointConfig, dataPointConfig)

            // Errors here cannot fail the job after the config is published; a null or empty name
            // leaves ProductName unset.
            runCatching {
                dataPointConfig.name?.let {
                    if (it.isNotEmpty()) {
                        set(DeviceAttribute.ProductName, it)
                    }
                }
            }
        }
    }

    private fun stopAsyncLoadingDataPointConfig() {
        // Only cancels the load; attributes and their flows keep their values.
        loadingDataPointConfigJob?.cancel()
    }

    internal fun onDeregister(block: () -> Unit) {
        // The set keys lambdas by identity, so adding the same instance twice runs it once.
        synchronized(onDeregisterListeners) {
            onDeregisterListeners.add(block)
        }
    }

    internal fun deregister() {
        this.stopAsyncLoadingDataPointConfig()

        synchronized(onDeregisterListeners) {
            // Listeners run in insertion order while the lock is held; the set is not cleared, so
            // a second deregister runs them again.
            onDeregisterListeners.forEach { listener ->
                listener()
            }
        }
    }

    override fun toJsonObject(): JSONObject {
        // 创建 Gson 实例
        val gson: Gson = GsonBuilder().setExclusionStrategies(SerializedNameExclusionStrategy()).create()

        // 将实体类转换为 JSON
        val jsonData = JSONObject()

        jsonData.put("id", this.id)
        jsonData.put("mac", this.mac)
        // name falls back to "", but remark and isBind are put raw, and Android's JSONObject drops
        // a key whose value is null.
        jsonData.put("name", this.name)
        jsonData.put("remark", this.get(DeviceAttribute.Remark))
        jsonData.put("productKey", this.productKey)
        // Reads DeviceId through its flow, which holds the same value as the map.
        jsonData.put("did", this.subscribeDeviceId().value)
        jsonData.put("isBind", this.get(DeviceAttribute.IsBind))

        // Defaults for a missing channel: inactive, netStatus 0, not logged in, empty profile.
        // isActive becomes true whenever the capacity exists, whatever its status.
        val bleCapacityJson = JSONObject("{\"name\": \"BLE\", \"isActive\": false, \"netStatus\": 0, \"isLogin\": false, \"profile\": {}}")
        val lanCapacityJson = JSONObject("{\"name\": \"LAN\", \"isActive\": false, \"netStatus\": 0, \"isLogin\": false, \"profile\": {}}")
        val mqttCapacityJson = JSONObject("{\"name\": \"MQTT\", \"isActive\": false, \"netStatus\": 0, \"isLogin\": false, \"profile\": {}}")

        this.get(DeviceAttribute.BleCapacity)?.let { bleCapacity ->
            bleCapacityJson.put("isActive", true)
            bleCapacityJson.put("netStatus", bleCapacity.status.toInt())
            bleCapacityJson.put("isLogin", bleCapacity.getIsLogin())

            bleCapacity.moduleProfile?.let { moduleProfile ->
                bleCapacityJson.put("profile", JSONObject(gson.toJson(moduleProfile)))
            }
        }

        this.get(DeviceAttribute.LanCapacity)?.let { lanCapacity ->
            lanCapacityJson.put("isActive", true)
            lanCapacityJson.put("netStatus", lanCapacity.status.toInt())
            lanCapacityJson.put("isLogin", lanCapacity.getIsLogin())

            lanCapacity.moduleProfile?.let { moduleProfile ->
                lanCapacityJson.put("profile", JSONObject(gson.toJson(moduleProfile)))
            }
        }

        this.get(DeviceAttribute.MqttCapacity)?.let { mqttCapacity ->
            mqttCapacityJson.put("isActive", true)
            mqttCapacityJson.put("netStatus", mqttCapacity.status.toInt())
            mqttCapacityJson.put("isLogin", mqttCapacity.getIsLogin())

            mqttCapacity.moduleProfile?.let { moduleProfile ->
                mqttCapacityJson.put("profile", JSONObject(gson.toJson(moduleProfile)))
            }
        }

        // Output keys use "Capability" spelling for the three channels.
        jsonData.put("bleCapability", bleCapacityJson)
        jsonData.put("lanCapability", lanCapacityJson)
        jsonData.put("mqttCapability", mqttCapacityJson)

        return jsonData
    }
}
