/*
 * Connects a device handler to MQTT once both a user token and a module profile are present. It
 * builds broker options from the profile and token, cancels earlier event jobs and registers the
 * service. It then derives the report and answer topics from the device ID and client ID. Finally
 * it launches the online-event and connection-state collectors in the handler's module scope on
 * the IO dispatcher. If either input is missing, it only logs.
 */
package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.common.GizMQTTModuleProfile
import com.gizwits.smart.sdk.core.data.model.UserToken
import com.gizwits.smart.sdk.log.GizLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Establishes the MQTT service connection and wires up event listeners for a device.
 *
 * Receives the user token and module profile pair, then:
 * 1. Builds the MQTT service options (broker host, port, credentials).
 * 2. Registers the MQTT service via [MqttServiceManager].
 * 3. Resolves device report and answer topics.
 * 4. Launches coroutines to subscribe to connection state and online status events.
 */
internal class MqttSetupBlock(
    private val handler: GizMqttBaseDeviceHandler,
) {
    suspend fun run(tokenProfile: Pair<UserToken?, GizMQTTModuleProfile?>) {
        val token = tokenProfile.first
        val moduleProfile = tokenProfile.second
        // These placeholders are used only in log prefixes. The did check further down uses the
        // profile's own value.
        val did = moduleProfile?.did ?: "(unknown)"
        val mac = moduleProfile?.mac ?: "(unknown)"

        val productKey = handler.associatedDevice.productKey
        if (token != null && moduleProfile != null) {
            // Extract token and login user ID from token data object
            val appId = GizSDKManager.configuration.appID
            // The user name joins a fixed prefix, the app ID and the token's user ID with dollar
            // signs. The password is the raw token string.
            val clientUserName = "2$$appId$${token.userId}"
            val clientPassword = token.token
            GizLog.logger.i(
                "[MQTT][$productKey/$did/$mac] Building MQTT service options, " +
                    "host=${moduleProfile.serviceHost}, port=${moduleProfile.servicePort}, " +
                    "user=$clientUserName",
            )
            val mqttServiceOptions =
                MqttServiceOptions(
                    moduleProfile.serviceHost,
                    moduleProfile.servicePort,
                    clientUserName,
                    clientPassword,
                )

            // Cancelling the previous jobs first keeps a repeated setup from leaving two
            // collectors writing to the same streams.
            handler.mqttConnectStateEventJob?.cancel()
            handler.mqttDeviceOnlineEventJob?.cancel()
            GizLog.logger.i("[MQTT][$productKey/$did/$mac] Registering MQTT service, host=${moduleProfile.serviceHost}")
            handler.mqttService = MqttServiceManager.registerMqttService(mqttServiceOptions)

            // The service stays registered even when this returns early. Only the topics and
            // listeners are skipped, since both topics are built from did.
            if (moduleProfile.did.isNullOrEmpty()) {
                GizLog.logger.w("[MQTT][$productKey/$did/$mac] moduleProfile.did is null or empty, skipping")
                return
            }

            handler.deviceReportTopic = "dev2app/${moduleProfile.did}"
            // The answer topic includes this client's ID, so did abc with client ID c1 gives
            // dev2app/abc/c1. The report topic carries only the device ID.
            val currentClientID = handler.mqttService!!.clientID
            handler.deviceAnswerTopic = "dev2app/${moduleProfile.did}/$currentClientID"
            handler.appToDeviceTopic = "app2dev/${moduleProfile.did}/$currentClientID"

            GizLog.logger.i(
                "[MQTT][$productKey/$did/$mac] Topics initialized: " +
                    "reportTopic=${handler.deviceReportTopic}, " +
                    "answerTopic=${handler.deviceAnswerTopic}, " +
                    "clientID=$currentClientID",
            )

            try {
                // Subscribe online event
                handler.mqttDeviceOnlineEventJob =
                    handler.moduleScope.launch(Dispatchers.IO) {
                        OnlineEventLauncher(handler, productKey, did, mac).run()
                    }

                // Subscribe connection event
                handler.mqttConnectStateEventJob =
                    handler.moduleScope.launch(Dispatchers.IO) {
                        ConnectionStateLauncher(handler, productKey, did, mac, currentClientID).run()
                    }
            } catch (e: Exception) {
                GizLog.logger.e(e, "[MQTT][$productKey/$did/$mac] Unexpected error in MQTT event loop")
                // Tear down the device MQTT state
                GizLog.logger.w("[MQTT][$productKey/$did/$mac] Destroy device mqtt due to error")
                // On this path the handler is marked as not logged in, and both device topics are
                // unsubscribed from the service.
                handler.isModuleLoginStream.value = false
                handler.mqttService?.unsubscribe(handler.deviceReportTopic)
                handler.mqttService?.unsubscribe(handler.deviceAnswerTopic)
            }
        } else {
            GizLog.logger.d(
                "[MQTT][$productKey/$did/$mac] Skipping MQTT connection: " +
                    "userToken=${token != null}, moduleProfile=${moduleProfile != null}",
            )
        }
    }
}
