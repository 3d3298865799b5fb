/*
 * Receives notifications posted by name, with optional payload data.
 */
package com.gizwits.smart.sdk.core.module

interface Observer {

    fun onNotification( name: String, data: Any? = null)
}
