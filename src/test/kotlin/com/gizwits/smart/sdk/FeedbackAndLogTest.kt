/*
 * Covers the debug file log and feedback uploads to a local OpenApiServer. With debug on, the
 * FileLoggingTree appends queued lines to GizSDKLog.log. It moves a nearly 10 MiB file to
 * GizSDKLog.1.log before appending more. Feedback with the log zips both files into one entry,
 * uploads them with the text fields and deletes the zip. Without the log only the text is sent. A
 * refused upload records nothing and leaves no zip behind. Debug is switched back off after each
 * test so the next one starts from the same state.
 */
package com.gizwits.smart.sdk

import com.gizwits.smart.sdk.log.FileLoggingTree
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.stubs.openapi.OpenApiServer
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5: the debug file log (writing, rotation, zip) and feedback uploads to the OpenAPI stand-in. */
@RunWith(RobolectricTestRunner::class)
class FeedbackAndLogTest {
    private val cloud = OpenApiServer().start()
    private val configuration = TestHost.configuration(cloud.host)

    @Before
    fun start() {
        TestHost.start()
        GizSDKManager.initSDK(configuration)
    }

    @After
    fun stop() {
        GizSDKManager.deregister()
        // Turns debug back off so the debug setting does not carry into the next test.
        GizSDKManager.setDebug(false)
        cloud.stop()
    }

    @Test
    fun theFileLogRotatesAndFeedbackUploadsItZipped() = runBlocking {
        cloud.addApp(configuration.appID, configuration.appSecret)
        val tree = GizLog.logger as FileLoggingTree
        GizSDKManager.setDebug(true)
        assertSame(tree, GizLog.logger)
        // Empties the logs so that the files hold only what this test writes.
        GizSDKManager.cleanCache().getOrThrow()
        tree.getLogFiles() // writes what is queued before the file is filled below

        // A full current file (10 MiB) is rotated to GizSDKLog.1.log before the next batch is appended.
        val directory = tree.zipFile.parentFile!!
        // 99 characters plus a newline make 100 bytes. 104857 such lines are 10,485,700 bytes, 60
        // bytes under 10 MiB, and the SDK still rotates the file before the next append.
        val full = "x".repeat(99) + "\n"
        File(directory, "GizSDKLog.log").writeText(full.repeat(10 * 1024 * 1024 / 100))
        GizLog.logger.i("after rotation")
        val files = tree.getLogFiles()
        assertEquals(listOf("GizSDKLog.1.log", "GizSDKLog.log"), files.map { it.name })
        // The rotated file keeps exactly the 10,485,700 written bytes, so nothing was appended to
        // it.
        assertEquals(10L * 1024 * 1024 / 100 * 100, files[0].length())
        // Log lines carry the level and the message in brackets.
        assertTrue(files[1].readText().contains("[INFO]") && files[1].readText().contains("[after rotation]"))

        // The first argument attaches the log files.
        GizSDKManager.feedback(true, "me@example.com", "the lamp blinks").getOrThrow()
        val upload = cloud.logUploads().single()
        assertEquals("the lamp blinks", upload.fields["content"])
        assertEquals("me@example.com", upload.fields["contact"])
        assertEquals(configuration.appID, upload.fields["appid"])
        assertEquals("GizSDKLog.zip", upload.fileName)
        // The zip holds a single entry named GizSDKLog.log. It starts with the rotated file's
        // lines and also contains the new line, so both files are merged into it.
        ZipInputStream(upload.file!!.inputStream()).use { zip ->
            assertEquals("GizSDKLog.log", zip.nextEntry!!.name)
            val text = zip.readBytes().decodeToString()
            assertTrue(text.startsWith(full) && text.contains("[after rotation]"))
            assertNull(zip.nextEntry)
        }
        // The zip is deleted once the upload succeeds.
        assertFalse(tree.zipFile.exists())
    }

    @Test
    fun feedbackWithoutTheLogSendsTheTextOnly() = runBlocking {
        cloud.addApp(configuration.appID, configuration.appSecret)
        // false sends only the contact and content, with no log file.
        GizSDKManager.feedback(false, "13800000000", "no log").getOrThrow()
        val upload = cloud.logUploads().single()
        assertEquals("no log", upload.fields["content"])
        assertNull(upload.file)
    }

    @Test
    fun feedbackFailsWhenTheCloudRefusesTheUpload() = runBlocking {
        // The secret registered here differs from the one the SDK signs with, so the server
        // refuses the upload.
        cloud.addApp(configuration.appID, "another secret16")
        assertTrue(GizSDKManager.feedback(true, "me", "refused").isFailure)
        assertEquals(emptyList<Any>(), cloud.logUploads())
        // No zip is left behind when the upload fails.
        assertFalse((GizLog.logger as FileLoggingTree).zipFile.exists())
    }
}
