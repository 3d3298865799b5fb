// STAND-IN, not the Espressif ESP-Touch library: it replaces only the members the SDK calls
// (EsptouchTask, IEsptouchTask, IEsptouchResult). See EsptouchTask.kt for what it sends.
package com.espressif.iot.esptouch

interface IEsptouchResult {
    /** The task was interrupted before its send window ended. */
    val isCancelled: Boolean
}
