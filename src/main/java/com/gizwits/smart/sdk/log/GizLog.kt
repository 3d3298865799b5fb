/*
 * Collects the SDK's logs and sends user feedback to the server. The logger starts as a Timber
 * DebugTree until initializeTimber installs a FileLoggingTree under the app's files directory.
 * userFeedback can first pack that tree's log files into one zip on the IO dispatcher, then
 * reportLog posts a multipart form with the feedback text, app, user and device fields, an auth
 * key and a timestamp. The zip is deleted once the request finishes. Until initializeTimber has
 * run, cleanCache does nothing and any request to upload logs fails.
 */
package com.gizwits.smart.sdk.log

import android.content.Context
import android.os.Build
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.GizUserManagerImpl
import com.gizwits.smart.sdk.extend.toHexString
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber
import timber.log.Timber.DebugTree

/**
 * @suppress
 */
object GizLog {

    /**
     * Stays a DebugTree until initializeTimber runs, so the file-based features return early or
     * fail before then.
     */
    var logger: Timber.Tree = DebugTree()

    fun initializeTimber(debug: Boolean, context: Context) {
        // Copies the var to a local so the type check can smart-cast it. A second call only
        // updates the debug flag, keeping the existing tree and its files.
        val currentLogger = logger
        if (currentLogger is FileLoggingTree) {
            currentLogger.updateDebug(debug)
        } else {
            logger = FileLoggingTree(context.filesDir, debug)
        }
    }

    internal suspend fun cleanCache() {
        // Returns quietly when file logging was never set up.
        val fileTree = logger as? FileLoggingTree ?: return
        fileTree.cleanLog()
    }

    suspend fun userFeedback(uploadLog: Boolean, contact: String, content: String): Result<Unit> {
        // With uploadLog false this stays empty, and reportLog then sends the form without a file
        // part.
        var zipPath = ""
        if (uploadLog) {
            try {
                // Any failure here, including a missing file tree, is logged and returned as a
                // failure without sending anything.
                val fileTree = logger as? FileLoggingTree
                if (fileTree == null) {
                    Throwable("Log file not found").let {
                        logger.e(it)
                        return Result.failure(it)
                    }
                }
                val logFile = fileTree.getLogFiles()
                val zipFile = fileTree.zipFile
                // Zipping does blocking file I/O, so it runs on the IO dispatcher.
                withContext(Dispatchers.IO) {
                    compressFiles(logFile, zipFile)
                }
                zipPath = zipFile.absolutePath
            } catch (e: Exception) {
                logger.e(e)
                return Result.failure(e)
            }
        }

        return reportLog(zipPath, contact, content)
    }

    /**
     * Turns Retrofit's callback into a suspend result: each callback branch resumes the
     * continuation once. The base URL is rebuilt on every call from the configured openAPIInfo
     * host.
     */
    private suspend fun reportLog(path: String, contact: String, content: String): Result<Unit> =
        suspendCoroutine { continuation ->
            val retrofit = Retrofit.Builder()
                .baseUrl("https://${GizSDKManager.configuration.serverInfo?.openAPIInfo}/sdklog/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            val service = retrofit.create(FileUploadService::class.java)
            val file = File(path)
            val requestFile = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), file)
            // For an empty path no file part is attached, even though a file body is still built
            // above.
            val filePart = if (path.isEmpty()) null else MultipartBody.Part.createFormData("file", file.name, requestFile)

            val appid = GizSDKManager.configuration.appID
            val contentPart =
                RequestBody.create("text/plain".toMediaTypeOrNull(), content)
            val contactPart =
                RequestBody.create("text/plain".toMediaTypeOrNull(), contact)
            val version =
                RequestBody.create("text/plain".toMediaTypeOrNull(), "1.4.11")
            val appidPart = RequestBody.create("text/plain".toMediaTypeOrNull(), appid)
            val uidPart =
                RequestBody.create(
                    "text/plain".toMediaTypeOrNull(),
                    GizUserManagerImpl.getAuthorizeData()?.userId ?: ""
                )
            val osPart = RequestBody.create("text/plain".toMediaTypeOrNull(), "android")
            val osVersionPart =
                RequestBody.create("text/plain".toMediaTypeOrNull(), Build.VERSION.RELEASE)
            val phonePart = RequestBody.create("text/plain".toMediaTypeOrNull(), Build.MODEL)
            // Index 0 holds the auth key and index 1 the timestamp, and both are sent next to the
            // appid.
            val authKeyAndTimeStamp = getAuthKey()
            val call = service.feedback(
                appid,
                authKeyAndTimeStamp[0],
                authKeyAndTimeStamp[1],
                filePart,
                contentPart,
                contactPart,
                version,
                appidPart,
                uidPart,
                osPart,
                osVersionPart,
                phonePart
            )
            call.enqueue(object : Callback<ResponseBody> {
                // Both callbacks delete the zip, so it is removed whether the upload succeeds or
                // fails. A non-2xx reply becomes a failure carrying the HTTP message.
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    deleteFile(path)
                    if (response.isSuccessful) {
                        continuation.resume(Result.success(Unit))
                    } else {
                        continuation.resume(Result.failure(Throwable(response.message())))
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    deleteFile(path)
                    continuation.resume(Result.failure(t))
                }
            })
        }


    private fun getAuthKey(): Array<String> {
        // The timestamp is in whole seconds and is appended in decimal to the appID. For example,
        // appID "abc" at second 1000 gives "abc1000".
        val timeStamp = (System.currentTimeMillis() / 1000).toInt()
        val value = GizSDKManagerImpl.configuration.appID + timeStamp
        val key = GizSDKManagerImpl.configuration.appSecret
        val authKey = encryptAES(value, key)
        return arrayOf(authKey, timeStamp.toString())
    }

    /**
     * Encrypts the data with AES-CBC, using the appSecret bytes with three positions overwritten
     * as the key. It returns the MD5 digest of the ciphertext through toHexString. The secret must
     * be at least 9 bytes long for the overwrites, and its length must be a valid AES key size for
     * cipher.init to succeed.
     */
    private fun encryptAES(data: String, key: String): String {
        val keyBytes = key.toByteArray()
        keyBytes[1] = 0x14
        keyBytes[4] = 0x64
        keyBytes[8] = 0x29
        val digest = MessageDigest.getInstance("MD5")
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        val iv = byteArrayOf(
            0x30,
            0x31,
            0x32,
            0x33,
            0x34,
            0x35,
            0x36,
            0x37,
            0x38,
            0x39,
            0x61,
            0x62,
            0x63,
            0x64,
            0x65,
            0x66
        )
        val keySpec = SecretKeySpec(keyBytes, "AES")
        val ivSpec = IvParameterSpec(iv)
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
        val initialBytes = data.toByteArray()
        val encrypted = cipher.doFinal(initialBytes)
        val finalResult = digest.digest(encrypted)
        return finalResult.toHexString()
    }

    /**
     * Returns false when the file does not exist, including when the path is empty.
     */
    internal fun deleteFile(path: String): Boolean =
        File(path).delete()

    /**
     * Writes every regular source file, in list order, into one entry, so the archive holds a
     * single concatenated log. Directories and missing paths are skipped. Any existing zip file is
     * overwritten, and use closes the stream even if copying throws.
     */
    internal fun compressFiles(sourceFiles: List<File>, zipFile: File) {
        ZipOutputStream(FileOutputStream(zipFile)).use { zipOutputStream ->
            zipOutputStream.putNextEntry(ZipEntry("GizSDKLog.log"))

            for (sourceFile in sourceFiles) {
                if (sourceFile.isFile) {
                    FileInputStream(sourceFile).use { fileInputStream ->
                        fileInputStream.copyTo(zipOutputStream)
                    }
                }
            }
            zipOutputStream.closeEntry()
        }
    }

}
