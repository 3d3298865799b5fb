// STAND-IN, not the Espressif ESP-Touch library: it replaces only the members the SDK calls
// (EsptouchTask, IEsptouchTask, IEsptouchResult). See EsptouchTask.kt for what it sends.
package com.espressif.iot.esptouch

interface IEsptouchTask {
    /** true: send to the broadcast address; false: send to the configured address only. */
    fun setPackageBroadcast(broadcast: Boolean)

    /**
     * Blocks while the credentials are sent, until interrupt() or the send window ends. Returns
     * one result, as no device reply is awaited.
     */
    fun executeForResults(expectTaskResultCount: Int): List<IEsptouchResult>

    fun interrupt()
}
