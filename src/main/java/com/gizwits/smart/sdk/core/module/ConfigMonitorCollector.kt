/*
 * Turns raw byte frames from a device into WiFi-provisioning events passed to the supplied
 * callback. For each frame, the device's product key picks the format: QingKe products send a JSON
 * object, and other products send a binary frame decoded with BaseParser. A receipt
 * acknowledgement or a router-connection result becomes an event. Any other frame, and any frame
 * that fails to parse, produces no event. Exceptions are logged and swallowed, so one bad frame
 * never ends the surrounding flow collection.
 */
package com.gizwits.smart.sdk.core.module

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
 * Config monitor collector for handling config responses
 */
internal class ConfigMonitorCollector(
    private val handler: GizBaseDeviceHandler,
    private val eventHandler: (ProvideWiFiCredentialsEvent) -> Unit
) : FlowCollector<ByteArray> {

    /**
     * Each frame is handled on its own; a malformed one is caught at the end and dropped.
     */
    override suspend fun emit(rawData: ByteArray) {
        GizLog.logger.i("Config monitor received rawData: ${rawData.toHexString()}")
        try {
            // The product key is read from the handler at each emit, so the format follows the
            // device associated at that moment.
            val isQingKeProduct = GizConfiguration.isQingKeProduct(handler.associatedDevice.productKey)

            if (isQingKeProduct) {
                // QingKe products report a JSON payload that is parsed directly instead of through BaseParser
                val jsonString = String(rawData, StandardCharsets.UTF_8)
                val result = JSONObject(jsonString)
                // getString and getJSONObject throw when a key is missing, and that lands in the
                // catch below.
                val type = result.getString("type")
                val data = result.getJSONObject("data")
                
                GizLog.logger.i("Config monitor received QingKe jsonString: $jsonString")
                // JSON messages of any other type are ignored and raise no event.
                if (type == "wifi_reply") {
                    val errorCode = data.getInt("error_code")
                    val describe = data.getString("describe")
                    GizLog.logger.i("QingKe product wifi_reply, errorCode: $errorCode, message: $describe")
                    // Code 0 means success; any other code puts the device's describe text into
                    // the message.
                    val message = if (errorCode == 0) {
                        "设备连接路由器成功"
                    } else {
                        "设备连接路由器失败: errorCode=$errorCode, message=$describe"
                    }
                    eventHandler(ProvideWiFiCredentialsEvent.GIZ_ROUTER_CONNECT_RESULT(errorCode, message))
                }
            } else {
                // Other products: binary command frames parsed by BaseParser
                val parser = BaseParser()
                parser.parse(rawData)
                
                val cmd = parser.cmd
                GizLog.logger.i("Config monitor received cmd: 0x${cmd.toString(16)}")
                
                // Commands not listed here produce no event.
                when (cmd) {
                    // Device acknowledged the config data
                    0x0002, 0x0101 -> {
                        eventHandler(ProvideWiFiCredentialsEvent.GIZ_CONFIG_RECV_SUCCESS)
                    }
                    // Router connection result; the first content byte is the status code
                    0x0040 -> {
                        // A 0x0040 frame with empty content raises no event at all.
                        if (parser.content.isNotEmpty()) {
                            // Masking with 0xFF reads the byte as unsigned, so byte 0xFF gives 255
                            // rather than -1.
                            val errorCode = parser.content[0].toInt() and 0xFF
                            val message = if (errorCode == 0) {
                                GizLog.logger.i("设备连接路由器成功")
                                "设备连接路由器成功"
                            } else {
                                val errorReason = GizWiFiErrorReason.fromCode(errorCode)
                                // When fromCode finds no reason for the code, a generic message
                                // with the numeric code is used instead.
                                val errorMessage = errorReason?.getUserFriendlyMessage() ?: "连接失败（错误码：${errorCode}）"
                                GizLog.logger.w("设备连接路由器失败: errorCode=$errorCode, message=$errorMessage")
                                errorMessage
                            }

                            // Both success and failure are reported with code and message
                            eventHandler(ProvideWiFiCredentialsEvent.GIZ_ROUTER_CONNECT_RESULT(errorCode, message))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            GizLog.logger.e(e, "Parse config response error")
        }
    }
}
