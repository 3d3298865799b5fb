/*
 * Holds the SDK's active Timber tree and sends user feedback, optionally with the zipped log, as a
 * multipart upload. initializeTimber must run before cleanCache or a log upload, because both cast
 * logger to FileLoggingTree, and FileLoggingTree cannot be subclassed. userFeedback zips the log
 * beside the original file, and reportLog builds the text parts and a signature from getAuthKey.
 * It then suspends until ReportLogCallback resumes it with the upload result.
 */
package com.gizwits.smart.sdk.log

import android.content.Context
import android.os.Build
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.GizUserManagerImpl
import com.gizwits.smart.sdk.common.ServerInfoStruct
import com.gizwits.smart.sdk.extend.toHexString
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.suspendCoroutine
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

object GizLog {
    /**
     * Replaced by initializeTimber; until then the casts in cleanCache and userFeedback throw
     * ClassCastException.
     */
    var logger: Timber.Tree = DebugTree()

    /**
     * The log goes into the app's internal filesDir, and calling this again swaps in a new tree.
     */
    fun initializeTimber(debug: Boolean, context: Context) {
        val filesDir = context.filesDir
        logger = FileLoggingTree(filesDir, debug)
    }

    internal fun cleanCache() {
        (logger as FileLoggingTree).cleanLog()
    }

    suspend fun userFeedback(uploadLog: Boolean, contact: String, content: String): Result<Unit> {
        val file = if (uploadLog) {
            try {
                val logPath = (logger as FileLoggingTree).getLogPath()
                if (logPath == "") {
                    val err = Throwable("Log file not found")
                    logger.e(err)
                    return Result.failure(err)
                } else {
                    // For example, "/data/files/GizSDKLog.log" becomes
                    // "/data/files/GizSDKLog.zip". Every ".log" in the path is replaced, including
                    // any in the directory part, and an existing zip is overwritten.
                    val tmpFileUrl = logPath.replace(".log", ".zip")
                    compressFile(logPath, tmpFileUrl)

                    tmpFileUrl
                }
            } catch (error: Exception) {
                logger.e(error)
                return Result.failure(error)
            }
        } else {
            ""
        }
        return reportLog(file, contact, content)
    }

    private suspend fun reportLog(path: String, contact: String, content: String): Result<Unit> {
        // Fails early if server info is not configured
        (GizSDKManagerImpl.configuration.serverInfo as ServerInfoStruct).openAPIInfo

        val retrofit = Retrofit.Builder()
            .baseUrl("https://api.gizwits.com/sdklog/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val service = retrofit.create(FileUploadService::class.java)

        // 准备文件和参数
        val file = File(path)
        val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        // Feedback without the log has an empty path and goes without a file part.
        val fileParam = if (path.isEmpty()) null else MultipartBody.Part.createFormData("file", file.name, requestFile)

        // The raw appID is passed as the first argument of feedback and also sent as the appid
        // text part.
        val appidString = GizSDKManager.configuration.appID
        val content = RequestBody.create(MediaType.parse("text/plain"), content)
        val contact = RequestBody.create(MediaType.parse("text/plain"), contact)
        val version = RequestBody.create(MediaType.parse("text/plain"), "0.3.1-client")
        val appid = RequestBody.create(MediaType.parse("text/plain"), appidString)
        // Sent as an empty string when no user is authorized.
        val uid = RequestBody.create(
            MediaType.parse("text/plain"),
            GizUserManagerImpl.authorizeData?.userId ?: ""
        )
        val os = RequestBody.create(MediaType.parse("text/plain"), "android")
        val osversion = RequestBody.create(MediaType.parse("text/plain"), Build.VERSION.RELEASE)
        val phonemodel = RequestBody.create(MediaType.parse("text/plain"), Build.MODEL)

        // Index 0 is the hex digest and index 1 is the timestamp string that was signed.
        val authKeys = this.getAuthKey()

        // The caller stays suspended until ReportLogCallback resumes this continuation; path is
        // handed to the callback as well.
        return suspendCoroutine {
            val call = service.feedback(
                appidString,
                authKeys[0],
                authKeys[1],
                fileParam,
                content,
                contact,
                version,
                appid,
                uid,
                os,
                osversion,
                phonemodel
            )

            call.enqueue(ReportLogCallback(it, path))

        }
    }

    private fun getAuthKey(): Array<String> {
        // Whole seconds since the epoch; for example, 1,700,000,000,999 ms becomes 1700000000.
        val timestamp = (System.currentTimeMillis() / 1000).toInt()

        // For example, appID "abc" at timestamp 1700000000 gives "abc1700000000".
        val valueString = GizSDKManagerImpl.configuration.appID + timestamp
        val authKey = encryptAES(valueString, GizSDKManagerImpl.configuration.appSecret)

        return arrayOf(authKey, timestamp.toString())
    }

    private fun encryptAES(data: String, key: String): String {
        // Overwrite fixed key bytes
        val keyAsByteArray = key.toByteArray()
        keyAsByteArray[1] = 20.toByte()
        keyAsByteArray[4] = 100.toByte()
        keyAsByteArray[8] = 41.toByte()

        val hashMD5 = MessageDigest.getInstance("MD5")

        // Because the IV is fixed, the same data and key always give the same ciphertext. The
        // ciphertext is then reduced to its 16-byte MD5 digest and returned as hex, not the
        // ciphertext itself.
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        val iv = byteArrayOf(
            0x30.toByte(),
            0x31.toByte(),
            0x32.toByte(),
            0x33.toByte(),
            0x34.toByte(),
            0x35.toByte(),
            0x36.toByte(),
            0x37.toByte(),
            0x38.toByte(),
            0x39.toByte(),
            0x61.toByte(),
            0x62.toByte(),
            0x63.toByte(),
            0x64.toByte(),
            0x65.toByte(),
            0x66.toByte()
        )

        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyAsByteArray, "AES"), IvParameterSpec(iv))
        val bytes = cipher.doFinal(data.toByteArray())

        logger.d("encrypted.toHexString")

        return hashMD5.digest(bytes).toHexString()
    }

    /**
     * Returns false when the file does not exist or cannot be removed.
     */
    internal fun deleteFile(path: String): Boolean {
        val file = File(path)
        return file.delete()
    }

    /**
     * Writes one entry named after the source file; the entry is closed before the archive.
     * zipOutputStream.close finishes the archive, and without it the zip would be incomplete.
     */
    private fun compressFile(sourceFilePath: String, zipFilePath: String) {
        val sourceFile = File(sourceFilePath)
        val zipFile = File(zipFilePath)

        val fileOutputStream = zipFile.outputStream()
        val zipOutputStream = ZipOutputStream(fileOutputStream)

        val zipEntry = ZipEntry(sourceFile.name)
        sourceFile.inputStream().use { fileInputStream ->
            zipOutputStream.putNextEntry(zipEntry)
            fileInputStream.copyTo(zipOutputStream)
            zipOutputStream.closeEntry()
        }

        zipOutputStream.close()
    }
}
