package com.gizwits.smart.sdk.mqtt

/**
 * On app resume a service reconnects at once when auto-reconnect is still allowed, it is not
 * connected and no connect attempt is under way; a pending reconnect timer is then not waited for.
 */
internal fun shouldForceReconnectOnResume(
    allowAutoReconnect: Boolean,
    isConnected: Boolean,
    isStartConnection: Boolean,
): Boolean = allowAutoReconnect && !isConnected && !isStartConnection
