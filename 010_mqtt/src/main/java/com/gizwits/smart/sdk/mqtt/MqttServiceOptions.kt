package com.gizwits.smart.sdk.mqtt

/**
 * MQTT 服务连接配置。
 *
 * @property serviceHost MQTT 服务地址。
 * @property servicePort MQTT 服务端口。
 * @property username 服务认证用户名。
 * @property password 服务认证密码。
 */
data class MqttServiceOptions(
    val serviceHost: String,
    val servicePort: Int,
    val username: String? = null,
    val password: String? = null,
)
