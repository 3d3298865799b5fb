/*
 * Internal mutable DeviceInfoData implementation whose fields all start null; it also carries the
 * network status codes of the module's network-state report.
 */
package com.gizwits.smart.sdk.core.data.model

internal class DeviceInfo(
    override var moduleHardVersion: String? = null,
    override var moduleSoftVersion: String? = null,
    override var mcuHardVersion: String? = null,
    override var mcuSoftVersion: String? = null,
    override var protocolVersion: String? = null,
    override var reserve1: String? = null,
    override var reserve2: String? = null,
    override var productKey: String? = null,
    override var hardwareInfo: String? = null,
) : DeviceInfoData {
    /**
     * Not a constructor parameter, so it is always null after construction and can only be filled
     * in by assignment.
     */
    override var serialPortProtocolVersion: String? = null

    companion object {
        /** Network status byte of the module's network-state report (cmd 0x19). */
        const val NETWORK_STA_UNASSOCIATED = 0
        /**
         * Status value for a module connected to Wi-Fi, against 0 for an unassociated station.
         */
        const val NETWORK_WIFI_CONNECTED = 1
    }
}
