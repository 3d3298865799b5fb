/*
 * Sealed set of provisioning events; four are singleton objects, and GIZ_ROUTER_CONNECT_RESULT
 * alone carries a result code and message.
 */
package com.gizwits.smart.sdk.common

internal sealed class ProvideWiFiCredentialsEvent() {
    object GIZ_CONNECT_SUCCESS : ProvideWiFiCredentialsEvent()
    object GIZ_CONFIG_SEND_SUCCESS : ProvideWiFiCredentialsEvent()
    object GIZ_CONFIG_RECV_SUCCESS : ProvideWiFiCredentialsEvent()
    data class GIZ_ROUTER_CONNECT_RESULT(val code: Int, val message: String) : ProvideWiFiCredentialsEvent()
    object GIZ_CONFIG_SUCCESS : ProvideWiFiCredentialsEvent()
}
