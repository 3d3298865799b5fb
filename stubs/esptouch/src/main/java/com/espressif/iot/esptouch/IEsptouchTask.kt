// STAND-IN, not the Espressif ESP-Touch library: it replaces only the members the SDK calls
// (EsptouchTask, IEsptouchTask, IEsptouchResult). See EsptouchTask.kt for what it sends.
package com.espressif.iot.esptouch

interface IEsptouchTask {
    /** true: send to the broadcast address; false: send to the configured address only. */
    fun setPackageBroadcast(broadcast: Boolean)

    /**
     * Blocks while the credentials are sent, until [expectTaskResultCount] devices answered,
     * interrupt() or the send window ends. Returns one successful result per answering device, or
     * one unsuccessful result (cancelled when interrupted).
     */
    fun executeForResults(expectTaskResultCount: Int): List<IEsptouchResult>

    fun interrupt()
}
