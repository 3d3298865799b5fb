/*
 * Formats each Timber log call as one timestamped line tagged with its priority and caller, echoes
 * it to stdout when debug is set, and appends it to a log file in logDirectory. Every call
 * resolves the target file afresh, opens it in append mode, writes the line, then checks the file
 * size. Once the file passes the size limit, it is cut down to its first 30% of bytes.
 */
package com.gizwits.smart.sdk.log

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

class FileLoggingTree(private val logDirectory: File, private val debug: Boolean): Timber.Tree() {

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())
    /**
     * 31,457,280 bytes; the strict greater-than check in checkLogFileSize leaves a file of exactly
     * this size untouched.
     */
    private val maxFileSize = 30 * 1024 * 1024 // 30MB


    private fun getLogFile(): File {
        return getCurrentLogFile()
    }

    /**
     * The tag and throwable are not used. An IOException from writing or trimming is printed and
     * swallowed, so a log call never throws to its caller.
     */
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        try {
            // Construct the log message
            val logEntry = buildLogEntry(priority, message)

            if(debug) println(logEntry)

            // Write the log message to the file
            writeLogToFile(logEntry)

            checkLogFileSize()

        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun getCallerMethodName(): String {
        val stackTrace = Throwable().stackTrace

        // Frame 0 is this method, 1 is buildLogEntry and 2 is log, so index 5 is three frames
        // above log. With six frames or fewer the placeholder "-" is used; class and method names
        // are joined with no separator.
        if (stackTrace.size > 5) {
            val caller = stackTrace[5]
            return caller.className + caller.methodName
        }

        return "-"
    }

    private fun buildLogEntry(priority: Int, message: String): String {
        val timestamp = dateFormat.format(Date())
        val methodName = getCallerMethodName()
        return "[${timestamp}][${getPriorityLabel(priority)}][${methodName}][${message}]\n"
    }

    private fun getPriorityLabel(priority: Int): String {
        return when (priority) {
            Log.VERBOSE -> "VERBOSE"
            Log.DEBUG -> "DEBUG"
            Log.INFO -> "INFO"
            Log.WARN -> "WARN"
            Log.ERROR -> "ERROR"
            Log.ASSERT -> "ASSERT"
            else -> "UNKNOWN"
        }
    }

    @Throws(IOException::class)
    private fun writeLogToFile(logEntry: String) {
        FileOutputStream(getLogFile(), true).bufferedWriter().use { writer ->
            writer.append(logEntry)
        }
    }

    internal fun cleanLog() {
        FileOutputStream(getLogFile(), false).bufferedWriter().use { writer ->
            writer.write("")
        }
    }

    fun deleteFileContent(file: File) {
        val fileSize = file.length()
        val percentage = 0.3 // 30%
        // For example, a 31,500,000-byte file gives 9,450,000. setLength keeps the start of the
        // file and drops the rest, so the oldest entries are the ones kept.
        val deleteLength = (fileSize * percentage).toLong()
        val randomAccessFile = RandomAccessFile(file, "rw")

        try {
            // Truncate the file to the specified percentage of its size
            randomAccessFile.setLength(deleteLength)

        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            randomAccessFile.close()
        }
    }
    private fun checkLogFileSize() {
        if (getLogFile().length() > maxFileSize) {
            deleteFileContent(getLogFile())
        }
    }

    private fun createNewLogFile(): File {
        return File(logDirectory, "GizSDKLog.log")
    }

    /**
     * Always the fixed name, even when getCurrentLogFile chose a different file that shares the
     * prefix.
     */
    internal fun getLogPath(): String {
        return "${logDirectory}/GizSDKLog.log"
    }
    /**
     * Picks the most recently modified regular file whose name starts with the log name. If
     * listFiles returns null or nothing matches, it falls back to the fixed file, which the first
     * append then creates.
     */
    private fun getCurrentLogFile(): File {
        // Get the list of existing log files in the logDirectory
        val logFiles = logDirectory.listFiles { file ->
            file.isFile && file.name.startsWith("GizSDKLog.log")
        }

        // Find the log file with the latest modification date
        val latestLogFile = logFiles?.maxByOrNull { it.lastModified() } ?: createNewLogFile()

        return latestLogFile
    }
}
