package com.gizwits.smart.sdk.mqtt

/**
 * MQTT service configuration.
 *
 * Encapsulates all configuration parameters for connecting to an MQTT server.
 *
 * @property serviceHost MQTT server hostname
 * @property servicePort MQTT server port
 * @property username Username for authentication (optional)
 * @property password Password for authentication (optional)
 */
data class MqttServiceOptions(
    val serviceHost: String,
    val servicePort: Int,
    val username: String? = null,
    val password: String? = null,
)
