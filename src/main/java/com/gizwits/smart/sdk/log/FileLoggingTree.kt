/*
 * Records Timber log calls into rotating files from one background coroutine. log() builds a
 * record on the caller's thread and offers it to a bounded channel without waiting, counting any
 * that do not fit. The coroutine consumes commands in FIFO order, buffers appended records, and
 * writes them on an explicit Flush or when the flush interval passes with no command. Files rotate
 * current → previous → oldest, each capped at 10 MiB. cleanLog and getLogFiles suspend until the
 * coroutine completes the deferred inside their command, so they take effect after every command
 * queued before them.
 */
package com.gizwits.smart.sdk.log

import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import timber.log.Timber

internal class FileLoggingTree(
    private val logDirectory: File,
    debug: Boolean
) : Timber.Tree() {

    private companion object {
        /**
         * 10 * 1024 * 1024 = 10,485,760 bytes; writeBatchToFile trims or rotates so the current
         * file stays within this.
         */
        const val MAX_LOG_FILE_SIZE_BYTES = 10 * 1024 * 1024L

        /**
         * Buffered records are written at least this often even under steady traffic, because
         * Append does not move the deadline.
         */
        const val FLUSH_INTERVAL_MILLIS = 800L

        /**
         * Once 1024 commands are waiting, trySend in log() fails and the entry is counted as
         * dropped.
         */
        const val LOG_QUEUE_CAPACITY = 1024

        const val LOG_FILE_NAME = "GizSDKLog.log"

        const val PREVIOUS_LOG_FILE_NAME = "GizSDKLog.1.log"

        const val OLDEST_LOG_FILE_NAME = "GizSDKLog.2.log"

        const val LOG_ZIP_FILE_NAME = "GizSDKLog.zip"
    }

    /**
     * Volatile because updateDebug and log may run on different threads; the value is copied into
     * each record when it is logged.
     */
    @Volatile
    private var debugEnabled = debug

    /**
     * Used only from buildLogEntry, which runs only inside the single writer coroutine, so it is
     * never used concurrently.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())

    private val writerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal val commandChannel = Channel<LogCommand>(capacity = LOG_QUEUE_CAPACITY)

    /**
     * Producers increment it on a failed send; writePendingLogs takes and resets it, and Clear
     * zeroes it.
     */
    private val droppedLogCount = AtomicLong(0)

    private val currentLogFile = File(logDirectory, LOG_FILE_NAME)

    private val previousLogFile = File(logDirectory, PREVIOUS_LOG_FILE_NAME)

    private val oldestLogFile = File(logDirectory, OLDEST_LOG_FILE_NAME)

    init {
        // Only this one consumer touches the files, so file operations are serialized without
        // locks.
        writerScope.launch {
            consumeLogCommands()
        }
    }

    override fun isLoggable(tag: String?, priority: Int): Boolean {
        return isPriorityEnabled(priority)
    }

    /**
     * DEBUG and above pass, so VERBOSE is filtered out; debugEnabled affects only console
     * printing, not filtering.
     */
    internal fun isPriorityEnabled(priority: Int): Boolean {
        return priority >= Log.DEBUG
    }

    internal fun updateDebug(debug: Boolean) {
        debugEnabled = debug
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // The caller name must be read here, on the logging thread, while the caller's frames are
        // still on the stack.
        val command = LogCommand.Append(
            LogRecord(
                timestamp = System.currentTimeMillis(),
                priority = priority,
                callerMethodName = getCallerMethodName(),
                message = message,
                printToConsole = debugEnabled
            )
        )

        // Never block the caller; count entries that do not fit into the queue.
        val result = commandChannel.trySend(command)
        if (result.isFailure) {
            droppedLogCount.incrementAndGet()
        }
    }

    internal suspend fun cleanLog() {
        val completion = CompletableDeferred<Unit>()
        // send suspends on a full queue instead of dropping, so the clear is never lost.
        commandChannel.send(LogCommand.Clear(completion))
        completion.await()
    }

    internal suspend fun getLogFiles(): List<File> {
        // Forces queued and buffered records onto disk before file lengths are checked.
        flush()
        // Oldest first; missing or empty files are left out.
        return listOf(oldestLogFile, previousLogFile, currentLogFile).filter { file ->
            file.isFile && file.length() > 0L
        }
    }

    internal val zipFile: File
        get() = File(logDirectory, LOG_ZIP_FILE_NAME)

    private suspend fun flush() {
        val completion = CompletableDeferred<Unit>()
        commandChannel.send(LogCommand.Flush(completion))
        completion.await()
    }

    // Collects appended records and writes them in batches, either on request or when the flush interval elapses.
    private suspend fun consumeLogCommands() {
        val pendingLogs = mutableListOf<LogRecord>()
        // elapsedRealtime is monotonic, so wall-clock changes do not disturb the schedule.
        var nextFlushAt = SystemClock.elapsedRealtime() + FLUSH_INTERVAL_MILLIS

        while (currentCoroutineContext().isActive) {
            // Waits only until the deadline; if it has already passed, the timeout is clamped to 1
            // ms. A timeout yields null, which triggers the periodic write.
            val command = withTimeoutOrNull((nextFlushAt - SystemClock.elapsedRealtime()).coerceAtLeast(1L)) {
                commandChannel.receive()
            }

            when (command) {
                is LogCommand.Append -> {
                    pendingLogs.add(command.record)
                }
                is LogCommand.Flush -> {
                    writePendingLogs(pendingLogs)
                    pendingLogs.clear()
                    command.completion.complete(Unit)
                    nextFlushAt = SystemClock.elapsedRealtime() + FLUSH_INTERVAL_MILLIS
                }
                is LogCommand.Clear -> {
                    // Buffered records are discarded, not written, before the files are deleted.
                    pendingLogs.clear()
                    clearLogFiles()
                    // Prevents a drop warning from before the clear appearing in the fresh log.
                    droppedLogCount.set(0)
                    command.completion.complete(Unit)
                    nextFlushAt = SystemClock.elapsedRealtime() + FLUSH_INTERVAL_MILLIS
                }
                // Timeout: the deadline passed with no command, so write whatever is buffered.
                null -> {
                    writePendingLogs(pendingLogs)
                    pendingLogs.clear()
                    nextFlushAt = SystemClock.elapsedRealtime() + FLUSH_INTERVAL_MILLIS
                }
            }
        }
    }

    private fun writePendingLogs(records: List<LogRecord>) {
        // getAndSet takes the count atomically, so drops that happen during this write are
        // reported in the next batch.
        val droppedCount = droppedLogCount.getAndSet(0)
        if (records.isEmpty() && droppedCount == 0L) {
            return
        }

        try {
            val content = buildString {
                // The drop warning comes first in the batch and is stamped with the write time,
                // not the times of the lost entries.
                if (droppedCount > 0) {
                    append(
                        buildLogEntry(
                            LogRecord(
                                timestamp = System.currentTimeMillis(),
                                priority = Log.WARN,
                                callerMethodName = FileLoggingTree::class.java.name,
                                message = "Dropped $droppedCount log entries because the async queue was full",
                                printToConsole = debugEnabled
                            )
                        )
                    )
                }
                records.forEach { record ->
                    val logEntry = buildLogEntry(record)
                    if (record.printToConsole) {
                        println(logEntry)
                    }
                    append(logEntry)
                }
            }
            writeBatchToFile(content.toByteArray(Charsets.UTF_8))
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun buildLogEntry(record: LogRecord): String {
        // Produces "[time][LEVEL][caller][message]" plus a newline; a message containing newlines
        // spans several lines.
        return buildString {
            append("[")
            append(dateFormat.format(Date(record.timestamp)))
            append("][")
            append(getPriorityLabel(record.priority))
            append("][")
            append(record.callerMethodName)
            append("][")
            append(record.message)
            append("]\n")
        }
    }

    private fun getCallerMethodName(): String {
        // Skips this class's and Timber's frames; for a Timber.d call from app code, the first
        // remaining frame is the app method. Returns "-" if none is left.
        val caller = Throwable().stackTrace.firstOrNull { element ->
            val className = element.className
            className != FileLoggingTree::class.java.name &&
                !className.startsWith("timber.log.Timber")
        }
        return caller?.let { element -> "${element.className}.${element.methodName}" } ?: "-"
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

    private fun writeBatchToFile(batch: ByteArray) {
        if (batch.isEmpty()) {
            return
        }

        // A file already over the cap is first cut to its newest 10 MiB.
        if (currentLogFile.length() > MAX_LOG_FILE_SIZE_BYTES) {
            trimFileToLatest(currentLogFile, MAX_LOG_FILE_SIZE_BYTES)
        }

        // A single oversized batch keeps only its newest bytes.
        val data = if (batch.size > MAX_LOG_FILE_SIZE_BYTES) {
            batch.copyOfRange(batch.size - MAX_LOG_FILE_SIZE_BYTES.toInt(), batch.size)
        } else {
            batch
        }

        // For example, 9.5 MiB on disk plus a 1 MiB batch exceeds the cap, so the batch starts a
        // fresh current file.
        if (currentLogFile.length() + data.size > MAX_LOG_FILE_SIZE_BYTES) {
            rotateLogFiles()
        }

        // Append mode creates the file if rotation just moved it away.
        FileOutputStream(currentLogFile, true).use { output ->
            output.write(data)
            output.flush()
        }
    }

    private fun rotateLogFiles() {
        // Discarding the oldest file keeps at most three generations. A thrown IOException is
        // caught in writePendingLogs.
        if (oldestLogFile.exists() && !oldestLogFile.delete()) {
            throw IOException("Unable to delete oldest log file")
        }
        moveReplacing(previousLogFile, oldestLogFile)
        moveReplacing(currentLogFile, previousLogFile)
    }

    private fun moveReplacing(source: File, target: File) {
        if (!source.exists()) {
            return
        }
        if (target.exists() && !target.delete()) {
            throw IOException("Unable to replace ${target.name}")
        }
        // If the rename fails, the file is copied and then the source is deleted.
        if (!source.renameTo(target)) {
            source.copyTo(target, overwrite = true)
            if (!source.delete()) {
                throw IOException("Unable to remove ${source.name} after copying")
            }
        }
    }

    // Keeps only the last maxBytes of the file, starting after the first line break so no partial line remains.
    private fun trimFileToLatest(file: File, maxBytes: Long) {
        if (!file.exists() || file.length() <= maxBytes) {
            return
        }

        RandomAccessFile(file, "rw").use { raf ->
            val content = ByteArray(maxBytes.toInt())
            // Positions at the start of the final maxBytes bytes.
            raf.seek(raf.length() - maxBytes)
            raf.readFully(content)

            val firstLineBreak = content.indexOf('\n'.code.toByte())
            // For content "abc\ndef\n" the newline is at index 3, so "def\n" is kept. With no
            // newline, or only a trailing one, everything is kept.
            val retainedOffset = if (firstLineBreak >= 0 && firstLineBreak < content.lastIndex) {
                firstLineBreak + 1
            } else {
                0
            }
            val retainedSize = content.size - retainedOffset

            raf.seek(0)
            raf.write(content, retainedOffset, retainedSize)
            // Cuts off the stale tail left after shifting the kept bytes to the front.
            raf.setLength(retainedSize.toLong())
        }
    }

    private fun clearLogFiles() {
        listOf(currentLogFile, previousLogFile, oldestLogFile, zipFile).forEach { file ->
            if (file.exists()) {
                // The result of delete is ignored; a failure leaves the file in place.
                file.delete()
            }
        }
    }

    internal data class LogRecord(
        val timestamp: Long,
        val priority: Int,
        val callerMethodName: String,
        val message: String,
        val printToConsole: Boolean
    )

    /**
     * Flush and Clear carry a deferred that the writer completes only after the work is done.
     */
    internal sealed class LogCommand {
        data class Append(val record: LogRecord) : LogCommand()

        data class Flush(val completion: CompletableDeferred<Unit>) : LogCommand()

        data class Clear(val completion: CompletableDeferred<Unit>) : LogCommand()
    }
}
