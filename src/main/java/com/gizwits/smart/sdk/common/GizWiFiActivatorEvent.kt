/*
 * Turns the integer event codes of the Wi-Fi activation flow into enum constants and turns
 * constants back into display strings. Codes fall into two groups: 0x3e8 to 0x3f7 (1000 to 1015)
 * and 0x01 to 0x0a plus 0x80. Any code outside both groups resolves to UNKNOWN.
 */
package com.gizwits.smart.sdk.common

enum class GizWiFiActivatorEvent(val intValue: Int) {
    START_WIFI_CONFIG(0x3e8),
    START_CONNECT_DEVICE(0x3ed),
    CONNECT_DEVICE_SUCCESS(0x3ee),
    CONNECT_DEVICE_FAIL(0x3ef),
    START_SEND_WIFI_CONFIG(0x3f0),
    START_SEND_WIFI_CONFIG_SUCCESS(0x3f1),
    START_SEND_WIFI_CONFIG_FAIL(0x3f2),
    /**
     * Declared out of numeric order: 0x3e9 (1001) sits between 0x3e8 and 0x3ed, so declaration
     * order cannot be used to sort or compare codes.
     */
    WIFI_CONFIG_RECV_SUCCESS(0x3e9),
    START_SEARCH_RANDOM_CODE(0x3f3),
    START_SEARCH_RANDOM_CODE_SUCCESS(0x3f4),
    WIFI_CONFIG_SUCCESS(0x3f5),
    WIFI_CONFIG_CANCEL(0x3f6),
    WIFI_CONFIG_FAIL(0x3f7),

    EVENT_INVALID_ONBOARDING_PKG(0x01),
    EVENT_CONNECTING_ROUTER(0x02),
    EVENT_CONNECT_ROUTER_FAILED(0x03),
    EVENT_REGISTERING(0x04),
    EVENT_REGISTER_FAILED(0x05),
    EVENT_PROVISIONING(0x06),
    EVENT_PROVISION_FAILED(0x07),
    EVENT_CONNECTING_M2M(0x08),
    EVENT_CONNECT_M2M_FAILED(0x09),
    EVENT_CLOUD_CONNECTED(0x0a),
    EVENT_PACKAGE_FORMATE_ERROR(0x80),

    /**
     * Fallback for unmatched codes; fromInt(-1) also lands here, so -1 cannot be told apart from
     * an unrecognised value.
     */
    UNKNOWN(-1),
    ;
    companion object {
        /**
         * Scans every constant linearly and returns the first whose intValue equals the argument.
         * For example, 0x0b matches nothing and yields UNKNOWN, while 1001 yields
         * WIFI_CONFIG_RECV_SUCCESS.
         */
        fun fromInt(intValue: Int): GizWiFiActivatorEvent {
            return values().find { it.intValue == intValue } ?: UNKNOWN
        }

        /**
         * Each string equals the constant's own name except UNKNOWN. Because the when has no else
         * branch, adding a constant without a matching branch here fails to compile.
         */
        fun stringFrom(eventType: GizWiFiActivatorEvent): String {
            return when (eventType) {
                START_WIFI_CONFIG -> "START_WIFI_CONFIG"
                WIFI_CONFIG_RECV_SUCCESS -> "WIFI_CONFIG_RECV_SUCCESS"
                START_CONNECT_DEVICE -> "START_CONNECT_DEVICE"
                CONNECT_DEVICE_SUCCESS -> "CONNECT_DEVICE_SUCCESS"
                CONNECT_DEVICE_FAIL -> "CONNECT_DEVICE_FAIL"
                START_SEND_WIFI_CONFIG -> "START_SEND_WIFI_CONFIG"
                START_SEND_WIFI_CONFIG_SUCCESS -> "START_SEND_WIFI_CONFIG_SUCCESS"
                START_SEND_WIFI_CONFIG_FAIL -> "START_SEND_WIFI_CONFIG_FAIL"
                START_SEARCH_RANDOM_CODE -> "START_SEARCH_RANDOM_CODE"
                START_SEARCH_RANDOM_CODE_SUCCESS -> "START_SEARCH_RANDOM_CODE_SUCCESS"
                WIFI_CONFIG_SUCCESS -> "WIFI_CONFIG_SUCCESS"
                WIFI_CONFIG_CANCEL -> "WIFI_CONFIG_CANCEL"
                WIFI_CONFIG_FAIL -> "WIFI_CONFIG_FAIL"

                EVENT_INVALID_ONBOARDING_PKG -> "EVENT_INVALID_ONBOARDING_PKG"
                EVENT_CONNECTING_ROUTER -> "EVENT_CONNECTING_ROUTER"
                EVENT_CONNECT_ROUTER_FAILED -> "EVENT_CONNECT_ROUTER_FAILED"
                EVENT_REGISTERING -> "EVENT_REGISTERING"
                EVENT_REGISTER_FAILED -> "EVENT_REGISTER_FAILED"
                EVENT_PROVISIONING -> "EVENT_PROVISIONING"
                EVENT_PROVISION_FAILED -> "EVENT_PROVISION_FAILED"
                EVENT_CONNECTING_M2M -> "EVENT_CONNECTING_M2M"
                EVENT_CONNECT_M2M_FAILED -> "EVENT_CONNECT_M2M_FAILED"
                EVENT_CLOUD_CONNECTED -> "EVENT_CLOUD_CONNECTED"
                EVENT_PACKAGE_FORMATE_ERROR -> "EVENT_PACKAGE_FORMATE_ERROR"
                // Lowercase, unlike every other result, so callers comparing strings must not
                // expect "UNKNOWN".
                UNKNOWN -> "unknown"
            }
        }
    }
}
