/*
 * Turns each raw byte frame from a flow into Wi-Fi provisioning events and passes them to
 * eventHandler. The associated device's product key picks the decoding. Some products send UTF-8
 * JSON with a type and a data object. Others send a binary frame read by BaseParser, whose cmd
 * selects the event. Both paths can report a router connect result with an error code and message,
 * and the binary path can also report that the device received the credentials. Any exception
 * while decoding is logged and sent to Sentry, not rethrown, so collection goes on with the next
 * frame.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.Sentry.sendSentryError
import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.sdk.common.GizWiFiErrorReason
import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.sdk.parser.BaseParser
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject
import java.nio.charset.StandardCharsets

/**
 * The device is read only for its associated product key; eventHandler is called synchronously
 * inside emit, at most once per frame.
 */
class ConfigMonitorCollector<T>(
    private val device: GizBaseDeviceHandler,
    private val eventHandler: (ProvideWiFiCredentialsEvent) -> Unit
) : FlowCollector<ByteArray> {
    /**
     * Each call handles one frame on its own, and nothing is kept between calls.
     */
    override suspend fun emit(value: ByteArray) {
        GizLog.logger.i("Config monitor received rawData: ${value.toHexString()}")
        try {
            // 根据产品类型选择不同的解析方式
            if (GizConfiguration.isQingKeProduct(device.associatedDevice.productKey)) {
                // JSON 格式解析
                // 青客产品：监听 wifi_reply 消息，包含配网校验结果
                val jsonString = String(value, StandardCharsets.UTF_8)
                // The JSONObject constructor throws on malformed text, and getString or
                // getJSONObject throw when a key is missing; the catch below takes these, so such
                // a frame yields no event.
                val jsonObject = JSONObject(jsonString)
                val type = jsonObject.getString("type")
                val data = jsonObject.getJSONObject("data")
                GizLog.logger.i("Config monitor received QingKe jsonString: $jsonString")
                // Any type other than wifi_reply falls through without an event.
                when (type) {
                    "wifi_reply" -> {
                        // 青客设备返回配网校验结果：wifi_reply
                        val errorCode = data.getInt("error_code")
                        val message = data.getString("describe")
                        GizLog.logger.i("QingKe product wifi_reply, errorCode: $errorCode, message: $message")
                        
                        // Only error_code 0 counts as success; for example error_code 3 with
                        // describe x gives the failure text containing errorCode=3, message=x, and
                        // the code 3 itself is passed on unchanged.
                        val successMessage = if (errorCode == 0) {
                            "设备连接路由器成功"
                        } else {
                            "设备连接路由器失败: errorCode=$errorCode, message=$message"
                        }
                        eventHandler(ProvideWiFiCredentialsEvent.GIZ_ROUTER_CONNECT_RESULT(errorCode, successMessage))
                    }
                }
            } else {
                // 二进制格式解析
                val parser = BaseParser()
                // cmd and content are read from the parser only after this call.
                parser.parse(value)
                GizLog.logger.i("Config monitor received cmd: 0x${parser.cmd.toString(16)}")

                // Commands not listed below are ignored without an event.
                when (parser.cmd) {
                    // 设备确认收到配网信息
                    0x02, 0x101 -> {
                        eventHandler(ProvideWiFiCredentialsEvent.GIZ_CONFIG_RECV_SUCCESS)
                    }
                    // 设备连接路由器结果
                    0x40 -> {
                        // An empty payload sends no event, and only the first byte carries the
                        // result.
                        if (parser.content.isNotEmpty()) {
                            // Masking with 0xFF reads the byte as unsigned, so a raw byte of -1
                            // becomes 255 before the lookup.
                            val errorCode = parser.content[0].toInt() and 0xFF
                            val message = when (errorCode) {
                                0 -> {
                                    GizLog.logger.i("设备连接路由器成功")
                                    "设备连接路由器成功"
                                }
                                else -> {
                                    // fromCode can return null, and then the fallback puts the raw
                                    // number into the message.
                                    val errorReason = GizWiFiErrorReason.fromCode(errorCode)
                                    val userMessage = errorReason?.userFriendlyMessage
                                        ?: "连接失败（错误码：$errorCode）"
                                    GizLog.logger.w("设备连接路由器失败: errorCode=$errorCode, message=$userMessage")
                                    userMessage
                                }
                            }
                            eventHandler(ProvideWiFiCredentialsEvent.GIZ_ROUTER_CONNECT_RESULT(errorCode, message))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            GizLog.logger.e(e, "Parse config response error")
            // The report carries only the frame length, not its bytes.
            sendSentryError(e, mapOf(
                "context" to "startConfigNetworkMonitor",
                "rawDataLength" to value.size.toString()
            ))
        }
    }
}
