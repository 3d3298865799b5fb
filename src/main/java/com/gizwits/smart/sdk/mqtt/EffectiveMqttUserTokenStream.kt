package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.core.data.model.UserToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * The user token that MQTT may use: the current token while the SDK is registered, null
 * otherwise (before initSDK and after deregister).
 */
internal fun effectiveMqttUserTokenStream(
    userTokenStream: Flow<UserToken?>,
    isRegisteredStream: Flow<Boolean>,
): Flow<UserToken?> = combine(userTokenStream, isRegisteredStream) { userToken, isRegistered ->
    if (isRegistered) userToken else null
}
