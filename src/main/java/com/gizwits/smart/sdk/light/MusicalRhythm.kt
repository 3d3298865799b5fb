/*
 * Captures stereo microphone audio on a dedicated thread. For each buffer read, it derives a
 * pitch-based hue, beat flag and BPM through NativeAubio, a 0–100 volume and a 32-band spectrum,
 * then passes one GizMusicalRhythmData to every registered callback. startRecording registers a
 * callback per mac. On the first call it initialises the native pitch and tempo detectors and then
 * starts the thread; later calls only update tempo sensitivity. stopRecording removes a callback
 * and tears everything down once none remain, and all callers share this singleton's recorder,
 * flag, sample buffer and counters.
 */
package com.gizwits.smart.sdk.light

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Process
import androidx.core.content.ContextCompat
import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.log.GizLog
import org.jtransforms.fft.FloatFFT_1D
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.sqrt

/**
 * 归一化色相值
 */
internal fun normalizeHValue(originalValue: Float): Double {
    // Inputs from 20 to 600 map linearly onto 0 to 360, e.g. 310 gives (290/580)*360 = 180. Only
    // the upper end is clamped, so inputs below 20 give negative hues.
    val minOriginal: Float = 20F
    val maxOriginal: Float = 600F
    val minNormalized: Float = 0F
    val maxNormalized: Float = 360F

    // Capping the original value at the upper bound of the original range
    val clampedValue: Float = originalValue.coerceAtMost(maxOriginal)

    // Normalizing the value to the new range
    return ((((clampedValue - minOriginal) / (maxOriginal - minOriginal)) * (maxNormalized - minNormalized)) + minNormalized).toDouble()
}

private fun shortArrayToFloatArray(shortArray: ShortArray): FloatArray {
    return FloatArray(shortArray.size) { i ->
        shortArray[i].toFloat()
    }
}

object MusicalRhythm {
    // 音频采样率
    val sampleRate = 44100.0

    // 音调识别，窗口大小
    internal val winSize_p = 4096

    // 音调识别，每次输出的样本数
    internal var sampleSize_p = 512

    // 音量
    internal var audioLevel = 0F

    // 节拍器识别，窗口大小
    internal val winSize = 512

    // 节拍器识别，每次输出的样本数
    internal var sampleSize = winSize / 2

    // 节拍器识别，本次至今的样本计数
    internal var sampleCount = 0

    // 音频录制器
    private var recorder: AudioRecord? = null

    // 音频录制线程
    private var recordingThread: Thread? = null

    // 是否开始录音的标识
    @Volatile
    private var isRecording: Boolean = false

    // 敏感度偏移量
    private const val sensitivityOffset: Float = 50.0F

    // 上次的节拍时间戳
    private var beatTimestamp = System.currentTimeMillis()

    // 输入样本值 -> 判断音调
    private var samples_p_data = ArrayList<Float>()

    /**
     * Keyed by mac, so registering the same mac again replaces its callback; runCallBack iterates
     * it on the recording thread while startRecording and stopRecording change it from their
     * caller's thread.
     */
    internal var callbacks = ConcurrentHashMap<String, (GizMusicalRhythmData) -> Unit>()

    /**
     * 计算音量
     */
    internal fun calculateVolume(audioData: ShortArray, numberOfShort: Int): Int {
        var sum = 0.0
        for (i in 0 until numberOfShort) {
            sum += audioData[i] * audioData[i]
        }
        // RMS relative to full scale gives dBFS, and -100..0 dB maps to 0..100, e.g. rms 3276.7
        // gives -20 dB and then 80. A silent buffer gives log10(0) = -infinity, which toInt turns
        // into Int.MIN_VALUE and coerceIn raises to 0.
        val rms = Math.sqrt(sum / numberOfShort)
        val db = 20 * Math.log10(rms / 32767)
        return (((db + 100) / 100) * 100).toInt()
            .coerceIn(0, 100)  // Adjusting from -100dB to 0dB scale to 0-100 scale
    }

    /**
     * 开始录音，截取音频数据并根据数据情况实时计算pitch、bpm并回调
     */
    internal fun _startRecording() {
        // Stereo 16-bit PCM, so reads return interleaved left/right shorts, which the loop
        // consumes in pairs.
        val channelConfig = AudioFormat.CHANNEL_IN_STEREO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        // getMinBufferSize returns bytes, so the short buffer below is half that length and holds
        // the same number of bytes.
        val minBufferSize = AudioRecord.getMinBufferSize(
            sampleRate.toInt(),
            channelConfig,
            audioFormat
        )
        // On refusal, isRecording stays false and no recorder or thread is created.
        if (!checkSelfPermission()) {
            GizLog.logger.w("MusicalRhythm：没有麦克风权限，无法启动音乐律动")
            return
        }
        recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate.toInt(),
            channelConfig,
            audioFormat,
            minBufferSize
        )
        recorder!!.startRecording()
        // Set before the thread starts, because the loop exits as soon as it reads false.
        isRecording = true
        recordingThread = Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)

            val audioData = ShortArray(minBufferSize / 2)
            while (isRecording) {
                // A fresh object per buffer: midiValue and bpm stay null and hue stays 0.0 unless
                // a pitch block completes or a beat passes the debounce during this read.
                val callbackData = GizMusicalRhythmData(
                    isBeat = false,
                    bpm = null,
                    midiValue = null,
                    fft = null,
                    powerLevel = 0.0,
                    hue = 0.0
                )
                // Blocking read; a zero or negative return makes the pair loop below run zero
                // times.
                val numberOfShort = recorder!!.read(audioData, 0, minBufferSize / 2)
                // Each stereo pair is normalised to about -1..1. The sum of squares feeds the
                // tempo detector and the channel mean feeds the pitch buffer.
                for (i in 0 until numberOfShort / 2) {
                    val x = (audioData[2 * i].toFloat() / 32768f)
                    val y = (audioData[2 * i + 1].toFloat() / 32768f)
                    val tempoData = (x * x + y * y).toDouble()
                    val pitchData = (x + y) * 0.5;
                    samples_p_data.add(pitchData.toFloat())
                    // samples_p_data persists across reads, so one 512-sample pitch block can span
                    // two buffers. It is cleared after every getPitch call, so blocks never
                    // overlap.
                    if (samples_p_data.size >= sampleSize_p) {
                        val pitchValue = NativeAubio.sharedInstance().getPitch(samples_p_data.toFloatArray());
                        // Non-positive results are ignored; a result of 310 would give midiValue
                        // 310 and hue 180.
                        if (pitchValue > 0) {
                            callbackData.midiValue = pitchValue.toInt()
                            callbackData.hue = normalizeHValue(pitchValue)
                            GizLog.logger.d("MusicalRhythm hue Change: ${callbackData.hue}")
                        }
                        samples_p_data.clear()
                    }
                    // 样本计数达到每次输出的样本数后归零
                    if (sampleCount >= sampleSize) {
                        sampleCount = 0;
                    }
                    // Called once per sample pair with the counter's position inside the current
                    // 256-sample hop; the counter is reset to 0 whenever it reaches 256.
                    val tempoRes = NativeAubio.sharedInstance()
                        .getTempo(tempoData.toFloat(), sampleCount);

                    /**
                     * tempoRes[0] 是否为节拍，如果为1 则为节拍
                     * tempoRes[1] BPM
                     */
                    val isBeat = tempoRes[0]
                    sampleCount++;
                    val timestamp = System.currentTimeMillis()

                    // 检测到节拍
                    if (isBeat > 0) {
                        // Beat detected onset
                        // 距离上次节拍的时间间隔大于100ms
                        if (timestamp - beatTimestamp > 100) {
                            // Beats within 100 ms of the last accepted one are dropped; if several
                            // pass in one buffer, the latest BPM wins.
                            beatTimestamp = timestamp
                            callbackData.isBeat = true
                            callbackData.bpm = tempoRes[1].toInt()
                        }

                    }
                }
                // Volume is computed over the numberOfShort values actually read (both channels),
                // while the spectrum is computed over the full buffer length.
                audioLevel = calculateVolume(audioData, numberOfShort).toFloat();
                callbackData.fft = computeFFT(audioData, audioData.size);
                callbackData.powerLevel = audioLevel.toDouble()
                // Callbacks run synchronously on the recording thread, so a slow callback delays
                // the next read.
                runCallBack(callbackData);
            }

        }, "AudioRecorder Thread")

        recordingThread!!.start()
    }

    private fun runCallBack(data: GizMusicalRhythmData) {
        callbacks.forEach { (_, cb) ->
            cb(data)
        }
    }


    /**
     * 计算音频数据的FFT频谱，并返回频谱能量分布
     * @param audioData 隋道波形数据
     * @param frameCount 帧数
     * @return 频谱能量分布
     */
    private fun computeFFT(audioData: ShortArray, frameCount: Int): FloatArray {
        val spColNumber = 32 // FFT默认数量
        // Takes the largest power of two not above frameCount, e.g. 3000 gives log2 11.55, then
        // 11, so n = 2048, and the first n/2 = 1024 bins are kept.
        val log2N = log2(frameCount.toDouble()).toInt()
        val n = 1 shl log2N
        val dataFft = FloatFFT_1D (n.toLong())

        var output = FloatArray(n / 2);
        // 将实部和虚部数据填充至 complexData 数组
        val theData = FloatArray(2 * n);
        // Copies audioData[0 until n] in order, so left and right samples alternate in the input
        // sequence.
        for (i in 0 until n / 2) {
            theData[2 * i] = audioData[2 * i].toFloat(); // 实部
            theData[2 * i + 1] = audioData[2 * i + 1].toFloat(); // 虚部
        }
        dataFft.realForwardFull (theData);
        for (i in 0 until n / 2) {

            // 实部(real)和虚部(imag)求模
            val re = theData[2 * i] / 32768f
            val im = theData[2 * i + 1] / 32768f
            // Magnitudes are divided by 32768 to put full-scale 16-bit input near 1.
            val magnitude = sqrt((re * re + im * im).toDouble()).toFloat()
            output[i] = magnitude
        }

        val minValue = 0.01f;
        val maxVale = 20.0f;

        // 应用对数函数，数组中的每个元素都应用log函数
        output = output.map {
            // The 0.01 floor keeps log10 finite: a zero bin gives 20*log10(0.01) = -40.
            maxVale * log10(it + minValue)
        }.toFloatArray();
        // 找出最小值和最大值
        val min = output.minOrNull() ?: 0f
        // If every bin is equal, max - min is 0 and the next step yields NaN values, which the
        // grouping below replaces with 50.
        val max = output.maxOrNull() ?: 0f
        // 归一化数组中的每个元素到[0, 100]的范围
        output = output.map { (it - min) / (max - min) * 100 }.toFloatArray();
        // 计算每个分组的大小
        val groupSize = output.size / spColNumber

        // 初始化输出数组
        val result = FloatArray(spColNumber)

        // 每组取平均值并赋值给结果数组
        for (i in 0 until spColNumber) {
            // With n/2 = 1024, each of the 32 groups averages 32 bins. Any bins beyond
            // 32*groupSize are dropped, and if n/2 < 32 then groupSize is 0, every slice is empty
            // and every band becomes 50.
            val startIndex = i * groupSize
            val endIndex = startIndex + groupSize
            val average = output.sliceArray(startIndex until endIndex).average().toFloat();
            result[i] = if (average.isNaN()) 50f else average;
        }

        // Scales bands to 0..60; the three lowest and two highest bands are then divided by 3,
        // e.g. 50 becomes 30 and then 10.
        val powerCount = 0.6f
        for (i: Int in result.indices) {
            result[i] *= powerCount
        }
        result[0] = result[0] / 3;
        result[1] = result[1] / 3;
        result[2] = result[2] / 3;
        result[result.size - 1] = result[result.size - 1] / 3;
        result[result.size - 2] = result[result.size - 2] / 3;
        return result;
    }

    // 检查是否有录音权限
    private fun checkSelfPermission(): Boolean {
        val applicationContext = GizSDKManagerImpl.applicationContext
        return ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 停止录音，清除音频录制实例
     */
    internal fun _stopRecording() {
        if (isRecording) {
            // The flag is cleared and the thread joined before stop and release, so no read runs
            // on a stopped or released recorder, and the native detectors are cleaned up only
            // after that.
            isRecording = false
            recordingThread?.join(); // Wait for the thread to finish
            recordingThread = null;
            recorder?.let {
                it.stop();
                it.release(); // It's good practice to release the resources
            }
            NativeAubio.sharedInstance()
                .cleanupPitch();
            NativeAubio.sharedInstance()
                .cleanupTempo();
            recorder = null;
        }
    }

    /**
     * 启动音乐律动
     * @param mac mac地址
     * @param sensitivityValue 敏感度
     * @param callback 回调
     */
    fun startRecording(
        mac: String,
        sensitivityValue: Int?,
        callback: (GizMusicalRhythmData) -> Unit
    ) {
        GizLog.logger.d("MusicalRhythm: 启动音乐律动 $mac ${sensitivityValue}");
        callbacks[mac] = callback
        // A null value defaults to 60; the value is negated and offset by 50 before going to
        // setTempoParams, e.g. 60 gives -10 and 80 gives -30.
        var sensitivityValueV = -(sensitivityValue?.toFloat() ?: 60.0f);
        sensitivityValueV += sensitivityOffset;
        // While recording, only tempo sensitivity changes; window sizes and the thread are set up
        // once per session.
        if (isRecording) {
            GizLog.logger.d("MusicalRhythm: 启动音乐律动录制中，不需要再次启动");
            NativeAubio.sharedInstance().setTempoParams(sensitivityValueV);
            return
        }
        // Pitch uses a 4096 window with a 512 hop and tempo uses a 512 window with a 256 hop, both
        // at 44100 Hz. Both are initialised before the recording thread can call getPitch or
        // getTempo.
        NativeAubio.sharedInstance().initPitch(winSize_p, sampleSize_p, sampleRate.toInt())
        NativeAubio.sharedInstance().initTempo(winSize, sampleSize, sampleRate.toInt())
        NativeAubio.sharedInstance().setTempoParams(sensitivityValueV);
        _startRecording()
    }
    fun stopRecording(mac: String) {
        // Recording stops only when the last registered mac is removed; removing an unknown mac
        // just re-checks whether the map is empty.
        callbacks.remove(mac)
        if (callbacks.isEmpty()) {
            _stopRecording()
        }
    }
}
