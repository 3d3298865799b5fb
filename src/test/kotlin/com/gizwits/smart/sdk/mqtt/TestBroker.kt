package com.gizwits.smart.sdk.mqtt

import java.io.File
import java.net.Socket

/**
 * Debian's mosquitto with stubs/mqtt-device/mosquitto.conf (127.0.0.1:18830, anonymous): started
 * here when nothing listens there yet (.ci/run may have started one), and stopped by whoever
 * started it.
 */
object TestBroker {
    const val HOST = "127.0.0.1"
    const val PORT = 18830
    const val URI = "tcp://$HOST:$PORT"
    private var process: Process? = null

    private fun isUp() = runCatching { Socket(HOST, PORT).close() }.isSuccess

    fun start() {
        if (isUp()) return
        val started = ProcessBuilder("mosquitto", "-c", "stubs/mqtt-device/mosquitto.conf")
            .redirectErrorStream(true).redirectOutput(File("target/mosquitto.log")).start()
        process = started
        val deadline = System.currentTimeMillis() + 5000
        while (!isUp()) {
            check(started.isAlive && System.currentTimeMillis() < deadline) { "mosquitto did not start, see target/mosquitto.log" }
            Thread.sleep(50)
        }
    }

    fun stop() {
        process?.run { destroy(); waitFor() }
        process = null
    }
}
