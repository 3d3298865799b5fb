/*
 * Holds registration results split into failed and successful device lists.
 */
package unnamed

data class UnPackRegisterDeviceRes(
    val failedDevices: List<RegisterDeviceInfo>,
    val successDevices: List<RegisterDeviceInfo>
)
