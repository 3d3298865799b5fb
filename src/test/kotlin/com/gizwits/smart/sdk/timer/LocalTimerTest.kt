package com.gizwits.smart.sdk.timer

import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.TestHost
import com.gizwits.smart.sdk.core.capacity.BaseCapability
import com.gizwits.smart.sdk.core.network.model.GizDeviceLocalTimerParams
import com.gizwits.smart.sdk.core.network.model.GizTimerSyncStatus
import com.gizwits.smart.sdk.exception.GizOpenApiException
import com.gizwits.smart.sdk.lan.LanTestDevice
import com.gizwits.smart.sdk.lan.lanCapability
import com.gizwits.smart.sdk.mqtt.queryBoundDevices
import com.gizwits.smart.stubs.openapi.OpenApiServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import stubs.lan.LanDeviceStub

/**
 * Job 13: local timers of a device listed on the LAN and bound to the user; the cloud keeps them by
 * the device's Sno (which the bound-device list gives the device) until the device syncs them.
 * connectAsync and deregister run on Dispatchers.Main, so the main looper runs on its own thread.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class LocalTimerTest {
    private val cloud = OpenApiServer().start()
    private val mac = "A1B2C3D4E5F7"
    private val did = cloud.deviceRegisters(TestHost.PRODUCT_KEY, mac, null)
    private val standIn = LanDeviceStub(TestHost.PRODUCT_KEY, mac, did, TestHost.DATA_POINT_CONFIG)
    /**
     * Saved before any test calls TimeZone.setDefault, so stop() can undo the zone changes made in
     * the time-zone test.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun start() {
        // The Sno must be on the cloud before lamp() queries the bound list, since timersOf(SNO)
        // looks timers up by it.
        cloud.setDeviceVersions(did, "HW-MCU01", "00000001", "HW-WIFI1", "04020034", SNO) // the device's report carries its Sno
        standIn.start()
        TestHost.signInAnonymously(cloud, "timer-test-phone", TestHost.DATA_POINT_CONFIG)
    }

    @After
    fun stop() {
        TimeZone.setDefault(zone)
        GizSDKManager.deregister()
        standIn.close()
        cloud.stop()
    }

    /** The lamp from the LAN list, bound; the bound-device list gives it its Sno. */
    private suspend fun lamp(): BaseCapability {
        val device = LanTestDevice.discovered(mac)
        // getOrThrow turns a failed bind into a test failure instead of a silent Result.
        device.bind("Lamp", null).getOrThrow()
        GizSDKManager.queryBoundDevices()
        return device.lanCapability
    }

    private fun attr(text: String) = JsonParser.parseString(text).asJsonObject

    /**
     * Interprets the text in the current default zone, so the result depends on the last
     * TimeZone.setDefault: "2030-01-02T08:30" in Asia/Shanghai (UTC+8) gives the epoch of
     * 2030-01-02T00:30Z.
     */
    private fun epoch(local: String) = LocalDateTime.parse(local).atZone(ZoneId.systemDefault()).toEpochSecond()

    @Test
    fun aTimerIsCreatedQueriedEditedAndDeletedInTheCloud() = runBlocking {
        val lamp = lamp()
        val days = listOf(1, 0, 1, 0, 1, 0, 0)
        lamp.createTimer(GizDeviceLocalTimerParams(true, 1, days, "2030-01-02", "08:30",
            attr("""{"power": true, "mode": "heat", "level": 50, "target_temp": 25.5}"""))).getOrThrow()
        // single() fails unless exactly one timer is stored for the Sno.
        val stored = cloud.timersOf(SNO).single()
        assertEquals("010f" + "0532005b00000000", stored.raw) // write flags over the writable attrs + their block
        assertEquals(epoch("2030-01-02T08:30"), stored.date)

        val timer = lamp.queryTimer().getOrThrow().single()
        assertEquals(listOf(stored.id, 1, true, days, "2030-01-02", "08:30", GizTimerSyncStatus.SYNCHING),
            listOf(timer.id, timer.taskId, timer.open, timer.repeat, timer.date, timer.time, timer.syncStatus))
        // The enum sent by name ("heat") reads back as the number 2.
        assertEquals(attr("""{"power": true, "mode": 2, "level": 50, "target_temp": 25.5}"""), timer.attr)
        cloud.setTimerSyncStatus(SNO, stored.id, 1) // the device took it
        assertEquals(GizTimerSyncStatus.SUCCESS, lamp.queryTimer().getOrThrow().single().syncStatus)

        // The params carry no cloud id: the timer is found by taskId 1, keeps stored.id, and goes
        // back to SYNCHING.
        lamp.editTimer(GizDeviceLocalTimerParams(false, 1, listOf(0, 0, 0, 0, 0, 1, 1), "2030-01-03", "21:05",
            attr("""{"power": false}"""))).getOrThrow()
        val edited = lamp.queryTimer().getOrThrow().single()
        assertEquals(listOf(stored.id, false, listOf(0, 0, 0, 0, 0, 1, 1), "2030-01-03", "21:05", GizTimerSyncStatus.SYNCHING),
            listOf(edited.id, edited.open, edited.repeat, edited.date, edited.time, edited.syncStatus))
        // The attrs are replaced, not merged: only power remains.
        assertEquals(attr("""{"power": false}"""), edited.attr)

        // More timers than the cloud's default page of 10: the SDK asks for them all.
        for (taskId in 2..12) lamp.createTimer(GizDeviceLocalTimerParams(true, taskId, days, "2030-01-02", "07:00", attr("""{"level": $taskId}"""))).getOrThrow()
        // Twelve timers come back in taskId order.
        assertEquals((1..12).toList(), lamp.queryTimer().getOrThrow().map { it.taskId })

        // Deletion takes the cloud id, not the taskId.
        lamp.deleteTimer(stored.id).getOrThrow()
        assertEquals((2..12).toList(), lamp.queryTimer().getOrThrow().map { it.taskId })
    }

    @Test
    fun repeatDaysMoveToUtcAcrossMidnightAndBack() = runBlocking {
        val lamp = lamp()
        // 02:00 in Shanghai is 18:00 UTC the day before: index 0 wraps to index 6.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        // 02:00 at UTC+8 is 2029-12-31T18:00Z. Index 0 becomes bit 6, and open adds bit 7, giving
        // 0b1100_0000.
        lamp.createTimer(GizDeviceLocalTimerParams(true, 1, listOf(1, 0, 0, 0, 0, 0, 0), "2030-01-01", "02:00", attr("""{"power": true}"""))).getOrThrow()
        // 20:00 in Los Angeles is after midnight UTC: index 6 wraps to index 0.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"))
        // In June Los Angeles is UTC-7, so 20:00 becomes 03:00Z the next day. Days 5 and 6 become
        // bits 6 and 0, with bit 7 clear since open is false: 0b0100_0001.
        lamp.createTimer(GizDeviceLocalTimerParams(false, 2, listOf(0, 0, 0, 0, 0, 1, 1), "2030-06-30", "20:00", attr("""{"power": true}"""))).getOrThrow()

        val stored = cloud.timersOf(SNO)
        assertEquals(listOf(0b1100_0000, 0b0100_0001), stored.map { it.repeat }) // bit 7 = open, bit i = UTC day i
        assertEquals(listOf(Instant.parse("2029-12-31T18:00:00Z"), Instant.parse("2030-07-01T03:00:00Z")),
            stored.map { Instant.ofEpochSecond(it.date) })

        val inLosAngeles = lamp.queryTimer().getOrThrow()
        assertEquals(listOf(0, 0, 0, 0, 0, 1, 1) to "20:00", inLosAngeles[1].repeat to inLosAngeles[1].time)
        // The UTC-to-local conversion happens at query time, so after switching back to Shanghai
        // the first timer shows its original date and time again.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        val inShanghai = lamp.queryTimer().getOrThrow()
        assertEquals(listOf(listOf(1, 0, 0, 0, 0, 0, 0), "2030-01-01", "02:00"), listOf(inShanghai[0].repeat, inShanghai[0].date, inShanghai[0].time))
    }

    @Test
    fun unknownTimersAndUnknownDataPointsAreRefused() = runBlocking {
        val lamp = lamp()
        val days = listOf(0, 1, 0, 0, 0, 0, 0)
        val unknownTimer = GizDeviceLocalTimerParams(true, 7, days, "2030-01-02", "08:30", attr("""{"power": true}"""))
        // The cast fails the test if the call succeeds; taskId 7 was never created.
        assertEquals(OpenApiServer.Errors.NOT_FOUND, (lamp.editTimer(unknownTimer).exceptionOrNull() as GizOpenApiException).errorCode)
        assertEquals(OpenApiServer.Errors.NOT_FOUND, (lamp.deleteTimer(4711).exceptionOrNull() as GizOpenApiException).errorCode)

        val volume = GizDeviceLocalTimerParams(true, 8, days, "2030-01-02", "08:30", attr("""{"volume": 3}"""))
        // The refused create leaves nothing stored, as the empty query below shows.
        assertEquals(OpenApiServer.Errors.FORM_INVALID, (lamp.createTimer(volume).exceptionOrNull() as GizOpenApiException).errorCode)
        assertEquals(emptyList<Any>(), lamp.queryTimer().getOrThrow())
    }

    private companion object {
        /**
         * One Sno shared by the cloud setup and every timersOf lookup.
         */
        const val SNO = "SN-TIMER-0001"
    }
}
