/*
 * Manages one device's firmware update: it asks the server for a newer version, downloads the
 * firmware into the app cache, and cuts the loaded bytes into chunks for sending. downloadFile
 * must run before next(), because chunking reads fileData. start is the shared byte cursor that
 * next() advances and calcRemainingPercentage reads. Chunk size comes from mtu and the number of
 * chunks per batch from packageSize, and both can change between calls.
 */
package com.gizwits.smart.sdk.ota

import android.content.Context
import com.gizwits.smart.sdk.core.data.model.CheckUpdateResultInfo
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.exception.GizException
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OTAManager(
    private val context: Context,
    did: String,
    type: GizOTAFirmwareType,
    hardVersion: String,
    softVersion: String
) {

    var firmwareType: GizOTAFirmwareType = type

    /** 设备 ID  */
    var did: String = did

    /** 固件硬件版本号  */
    var hardVersion: String = hardVersion

    /** 固件软件版本号  */
    var softVersion: String = softVersion

    var fileData: ByteArray? = null

    var mtu: Int = 128

    /**
     * 每次发送数据包的数量
     */
    var packageSize: UInt = 1u

    var start: ULong = 0U

    /**
     * Scales start over the file size into [0, max]; for example, start 512 of a 1024-byte file
     * with max 100 gives 50.
     */
    fun calcRemainingPercentage(max: Int): Int {
        // 按已发送字节占文件大小的比例缩放到 [0, max]
        var max_number = max.toDouble()
        var min_number = 0.0
        var unscaledNum = start.toDouble() / (fileData?.size ?: 0)
        return (unscaledNum * (max_number - min_number) + min_number).toInt()

    }

    fun setOTAStart(start: ULong) {
        this.start = start
    }

    fun setOTAPackageSize(packageSize: UInt) {
        this.packageSize = packageSize
    }

    fun updateMtu(mtu: Int) {
        this.mtu = mtu
    }

    /**
     * Returns up to packageSize chunks in one batch and drops empty ones; it returns null once the
     * cursor reaches the end, and a packageSize of 0 gives an empty range and so null.
     */
    fun next(): List<ByteArray>? {
        var data = mutableListOf<ByteArray>()

        for (i in 1u..packageSize) {
            val chunk = _next()
            if (chunk.isNotEmpty()) data.add(chunk)
        }

        return when (data.isNotEmpty()) {
            false -> null
            true -> data
        }
    }

    /**
     * Cuts at most mtu bytes from the cursor and advances it; with mtu 128, a 300-byte file and
     * start 256, it yields 44 bytes and sets start to 300, then returns empty arrays.
     */
    private fun _next(): ByteArray {
        if (start < (this.fileData?.size ?: 0).toUInt()) {

            val endIndex = min(
                (start + mtu.toUInt()).toInt(),
                fileData!!.size
            )
            val subData = fileData!!.copyOfRange(start.toInt(), endIndex)

            start += subData.size.toUInt()

            return subData
        }
        return byteArrayOf()
    }

    suspend fun checkUpdate(): Result<CheckUpdateResultInfo> {
        // 参数校验
        if (did.isEmpty() || hardVersion.isEmpty() || softVersion.isEmpty()) {
            return Result.failure(GizException.GIZ_SDK_PARAM_INVALID)
        }
        // The version fields start empty and are filled only when the server returns data, so a
        // null payload still succeeds with just currentSoftVersion set.
        val res = CheckUpdateResultInfo("", "", "", pushRecordId = null, otaFirmwareInfos = null, pushNoticeType = null)
        val result = OpenApiDataSource.getInstance()
            .checkDeviceVersion(did, firmwareType, hardVersion, softVersion)
        // onFailure is inline, so this return exits checkUpdate with the server's error.
        result.onFailure {
            return Result.failure(it)
        }
        val data = result.getOrNull()
        res.currentSoftVersion = softVersion
        data?.let {
            res.downloadUrl = it.downloadUrl
            res.softVersion = it.softVersion
            res.hardVersion = it.hardVersion
        }

        return Result.success(res)
    }

    /**
     * Streams the URL in 4 KB blocks to a cache file named after the URL's last path segment, on
     * the IO dispatcher; any exception yields null.
     */
    private suspend fun _downloadFile(url: String): File? {
        return withContext(Dispatchers.IO) {
            val cacheDir = context.cacheDir
            val fileName = url.substringAfterLast("/")
            val file = File(cacheDir, fileName)

            try {
                val urlObj = URL(url)
                val connection = urlObj.openConnection()
                connection.connect()
                connection.getInputStream().use { inputStream ->
                    FileOutputStream(file).use { outputStream ->
                        val buffer = ByteArray(4096)
                        var bytesRead: Int
                        var totalBytesRead = 0

                        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                            outputStream.write(buffer, 0, bytesRead)
                            totalBytesRead += bytesRead
                        }
                    }
                }
                return@withContext file
            } catch (e: Exception) {
                return@withContext null
            }
        }
    }

    suspend fun downloadFile(url: String): File? {
        val file = _downloadFile(url) ?: return null
        // Loads the whole file into memory for next(); start is left unchanged.
        fileData = file.readBytes()
        return file
    }
}
