package com.gizwits.smart.sdk.light

import android.Manifest
import android.media.AudioRecord
import android.os.Looper
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizDeviceManager
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.TestHost
import com.gizwits.smart.sdk.lan.lanCapability
import com.gizwits.smart.sdk.lan.subscribeLanDeviceList
import com.gizwits.smart.stubs.openapi.OpenApiServer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.LooperMode
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioRecord
import stubs.lan.LanDeviceStub

/**
 * Robolectric's ShadowAudioRecord sizes the minimum buffer as if every frame were one 16-bit sample,
 * which a stereo AudioRecord then refuses (22050 bytes at 44.1 kHz is no whole number of 4-byte
 * frames). This shadow sizes it per frame and reads from the [ShadowAudioRecord.AudioRecordSource]
 * that [provider] gives each recorder.
 */
@Implements(AudioRecord::class)
class StereoShadowAudioRecord {
    @RealObject
    private lateinit var audioRecord: AudioRecord

    companion object {
        var provider: ShadowAudioRecord.AudioRecordSourceProvider? = null

        @JvmStatic
        @Implementation
        protected fun native_get_min_buff_size(sampleRate: Int, channelCount: Int, audioFormat: Int) = sampleRate / 4 * channelCount * 2
    }

    @Implementation
    protected fun native_read_in_short_array(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean) =
        provider!!.get(audioRecord).readInShortArray(data, offset, size, isBlocking)
}

/**
 * A stereo 44.1 kHz song, read in real time unless [realTime] is false: a steady sine tone at [hz]
 * whose loudness jumps on every beat at [bpm] and decays (50 ms) to a quiet floor.
 */
private class Song(private val hz: Double, private val bpm: Double, private val realTime: Boolean = true) : ShadowAudioRecord.AudioRecordSource {
    private var frames = 0L
    private val startNanos = System.nanoTime()

    override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        for (i in 0 until size / 2) {
            val t = (frames + i) / 44100.0
            val sample = ((0.05 + 0.75 * exp(-(t % (60 / bpm)) / 0.05)) * sin(2 * PI * hz * t) * 32767).toInt().toShort()
            data[offset + 2 * i] = sample
            data[offset + 2 * i + 1] = sample
        }
        frames += size / 2
        if (realTime) Thread.sleep(maxOf(0, (startNanos + frames * 1_000_000_000 / 44100 - System.nanoTime()) / 1_000_000))
        return size / 2 * 2
    }
}

/**
 * Job 14: GizDevice.startMusicalRhythm/stopMusicalRhythm record the (generated) microphone, find
 * pitch and beat with aubio (libNativeAubio) and drive the light's data points. The LAN device
 * stand-in holds UDP 12414 / TCP 12416 (run under flock /tmp/lan-ports.lock); one sandbox config
 * for the whole class, as the JNI library binds to one class loader.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = [StereoShadowAudioRecord::class])
class MusicalRhythmTest {
    private val cloud = OpenApiServer().start()
    private val mac = "A1B2C3D4E5F7"
    private val did = cloud.deviceRegisters(TestHost.PRODUCT_KEY, mac, null)
    private val standIn = LanDeviceStub(TestHost.PRODUCT_KEY, mac, did, LIGHT_CONFIG)
    private val recorders = CopyOnWriteArrayList<AudioRecord>()
    private val song = Song(440.0, 120.0)

    @Before
    fun start() {
        TestHost.register(cloud, LIGHT_CONFIG)
        StereoShadowAudioRecord.provider = ShadowAudioRecord.AudioRecordSourceProvider { recorder ->
            if (recorder !in recorders) recorders += recorder
            song
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun stop() {
        MusicalRhythm.callbacks.keys.toList().forEach(MusicalRhythm::stopRecording)
        GizSDKManager.deregister()
        standIn.close()
        cloud.stop()
    }

    private suspend fun listedLight(): GizDevice = withTimeout(10_000) {
        GizSDKManager.subscribeLanDeviceList().map { list -> list.find { it.mac == mac } }.filterNotNull().first()
    }.apply {
        withTimeout(10_000) { subscribeDataPointConfig().filterNotNull().first() }
        lanCapability.connect().getOrThrow()
    }

    /** Waits while time passes, on the main looper's (Robolectric's) clock too. */
    private suspend fun waitFor(condition: () -> Boolean) = withTimeout(15_000) {
        while (!condition()) {
            delay(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    @Test
    fun theLightFollowsTheSongsBeatAndPitchUntilStopped() = runBlocking {
        standIn.start()
        val light = listedLight()
        val rhythm = CopyOnWriteArrayList<GizMusicalRhythmData>()
        // music_data as the light showed it, each change once, from the value before the start on
        val shown = CopyOnWriteArrayList(listOf(standIn.dataPoint("music_data") as String))
        val watcher = thread {
            try {
                while (true) {
                    (standIn.dataPoint("music_data") as String).let { if (it != shown.lastOrNull()) shown += it }
                    Thread.sleep(5)
                }
            } catch (e: InterruptedException) {
            }
        }

        light.startMusicalRhythm(80, MusicalRhythmParseMode.ROCK) { rhythm += it }.getOrThrow()
        waitFor { standIn.dataPoint("work_mode") == 2 && standIn.dataPoint("power") == true }
        waitFor { rhythm.count { it.isBeat == true } >= 4 }
        rhythm.filter { it.isBeat == true }.forEach { assertEquals(120.0, it.bpm!!.toDouble(), 3.0) }
        assertEquals(440.0, rhythm.last().midiValue!!.toDouble(), 4.0)
        assertEquals(normalizeHValue(440f), rhythm.last().hue!!, 2.0)
        assertEquals(32, rhythm.last().fft!!.size)

        // Time, hue 0x0104 (260, from 440 Hz), saturation 100, brightness, channel, store: a ROCK beat
        // flashes full brightness and falls back to 0 after 100 ms.
        waitFor { "00010464640000" in shown && shown.last() == "00010464000000" }
        assertEquals(listOf("00000000000000", "0000b464000000"), shown.take(2)) // on, at the default hue 180
        watcher.interrupt()

        light.stopMusicalRhythm().getOrThrow()
        waitFor { standIn.dataPoint("work_mode") == 0 }
        val count = rhythm.size
        delay(600)
        assertEquals(count, rhythm.size)
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorders.single().state)
    }

    @Test
    fun aubioFindsThePitchAndTheBeatOfGeneratedSignals() {
        val aubio = NativeAubio.sharedInstance()
        aubio.initPitch(4096, 512, 44100)
        for (hz in listOf(220.0, 440.0, 1000.0)) {
            val pitch = (0 until 12).map { hop -> aubio.getPitch(FloatArray(512) { sin(2 * PI * hz * (hop * 512 + it) / 44100).toFloat() * 0.5f }) }
            assertEquals(hz, pitch.last().toDouble(), hz * 0.01)
        }
        aubio.cleanupPitch()

        // 10 s of a song at 90 BPM, fed one energy sample a call, as MusicalRhythm does.
        val stereo = ShortArray(2 * 44100 * 10)
        Song(1000.0, 90.0, realTime = false).readInShortArray(stereo, 0, stereo.size, true)
        fun beats(threshold: Float): List<Pair<Int, Float>> {
            aubio.initTempo(512, 256, 44100)
            aubio.setTempoParams(threshold)
            val found = (0 until stereo.size / 2).mapNotNull { i ->
                val x = stereo[2 * i] / 32768f
                aubio.getTempo(2 * x * x, i % 256).takeIf { it[0] > 0 }?.let { i to it[1] }
            }
            aubio.cleanupTempo()
            return found
        }
        val found = beats(-90f)
        assertTrue(found.size >= 10)
        found.forEach { assertEquals(90.0, it.second.toDouble(), 3.0) }
        found.zipWithNext { a, b -> b.first - a.first }.forEach { assertEquals(29400.0, it.toDouble(), 1024.0) }
        assertEquals(emptyList<Pair<Int, Float>>(), beats(0f)) // the song is quieter than the threshold
    }

    @Test
    fun aSecondStartReplacesTheCallbackOnTheRunningRecorder() = runBlocking {
        val light = GizDeviceManager.registerDevice(TestHost.PRODUCT_KEY, mac)!!
        val first = CopyOnWriteArrayList<GizMusicalRhythmData>()
        val second = CopyOnWriteArrayList<GizMusicalRhythmData>()
        light.startMusicalRhythm(null, MusicalRhythmParseMode.SOOTHING) { first += it }.getOrThrow()
        waitFor { first.isNotEmpty() }
        // Same device, same recorder: the new callback takes the old one's place, and the new
        // sensitivity (50) sets a 0 dB silence threshold, above the song: no beat from here on.
        light.startMusicalRhythm(50, MusicalRhythmParseMode.SOOTHING) { second += it }.getOrThrow()
        waitFor { second.isNotEmpty() }
        val count = first.size
        waitFor { second.size >= 14 }
        assertEquals(count, first.size)
        assertEquals(0, second.count { it.isBeat == true })
        assertEquals(1, recorders.size)

        light.stopMusicalRhythm().getOrThrow()
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorders.single().state)
    }

    @Test
    fun withoutTheMicrophonePermissionNothingIsRecorded() = runBlocking {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val light = GizDeviceManager.registerDevice(TestHost.PRODUCT_KEY, mac)!! // on no channel: sendDp fails quietly
        val rhythm = CopyOnWriteArrayList<GizMusicalRhythmData>()
        light.startMusicalRhythm(50, MusicalRhythmParseMode.ROCK) { rhythm += it }.getOrThrow()
        delay(1000)
        assertEquals(0, rhythm.size)
        assertEquals(0, recorders.size)
        light.stopMusicalRhythm().getOrThrow()
    }

    private companion object {
        /** The light's data points that the music job sends, laid out for the stand-in. */
        const val LIGHT_CONFIG = """{"name": "Light", "product_key": "${TestHost.PRODUCT_KEY}", "entities": [{"display_name": "main", "attrs": [
            {"id": 0, "name": "power", "data_type": "bool", "type": "status_writable", "position": {"byte_offset": 0, "bit_offset": 0, "len": 1, "unit": "bit"}},
            {"id": 1, "name": "work_mode", "data_type": "enum", "type": "status_writable", "enum": ["white", "colour", "music"], "position": {"byte_offset": 0, "bit_offset": 1, "len": 2, "unit": "bit"}},
            {"id": 2, "name": "music_data", "data_type": "binary", "type": "status_writable", "position": {"byte_offset": 1, "bit_offset": 0, "len": 7, "unit": "byte"}}]}]}"""
    }
}
