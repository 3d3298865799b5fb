/*
 * Public extensions on GizSDKManager pass scan start and stop, the discovered-device stream and
 * the scan-error stream to GizBluetoothModuleFactory. The internal helpers work on raw scan data.
 * parseCmbBleAdvertisement walks the advertisement's length-type-data structures, and two checks
 * match manufacturer data by company id. isBleScanActiveAfterFailure reads a scan failure code.
 */
package com.gizwits.smart.sdk.bluetooth

import android.bluetooth.le.ScanCallback
import androidx.annotation.Keep
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.exception.GizConnectException
import kotlinx.coroutines.flow.Flow
import java.util.Locale

@Keep
fun GizSDKManager.startBleScan() {
    GizBluetoothModuleFactory.startScan()
}

@Keep
fun GizSDKManager.stopBleScan() {
    GizBluetoothModuleFactory.stopScan()
}

@Keep
fun GizSDKManager.subscribeBluetoothDeviceList(): Flow<List<GizDevice>> {
    return GizBluetoothModuleFactory.bluetoothDeviceListStream()
}

@Keep
fun GizSDKManager.subscribeBleScanError(): Flow<GizConnectException> {
    return GizBluetoothModuleFactory.subscribeScanError()
}

/**
 * Each structure is one length byte, counting the type byte and data, then a type byte and data.
 * The result is NotCmb when there is no local name or it does not match the pattern. It is Invalid
 * when the name matches but the 7-byte manufacturer data is missing, disagrees with the name or
 * has an unknown status byte.
 */
internal fun parseCmbBleAdvertisement(bytes: ByteArray): CmbBleAdvertisementResult {
    var offset = 0
    var localName: String? = null
    val manufacturerDataBlocks = mutableListOf<ByteArray>()

    while (offset < bytes.size) {
        val length = bytes[offset].toInt() and 0xFF
        // A zero length byte ends parsing and skips any trailing padding.
        if (length == 0) {
            break
        }
        val fieldEnd = offset + 1 + length
        // A structure that runs past the end stops the walk, and fields already read are kept.
        if (length < 1 || fieldEnd > bytes.size) {
            break
        }

        val type = bytes[offset + 1].toInt() and 0xFF
        val fieldData = bytes.copyOfRange(offset + 2, fieldEnd)
        when (type) {
            // A shortened name (0x08) is used only until a complete name (0x09) appears, which
            // always replaces it.
            0x08 -> if (localName == null) localName = String(fieldData, Charsets.UTF_8)
            0x09 -> localName = String(fieldData, Charsets.UTF_8)
            0xFF -> manufacturerDataBlocks.add(fieldData)
        }
        offset = fieldEnd
    }

    val name = localName?.trim() ?: return CmbBleAdvertisementResult.NotCmb
    val nameMatch = CMB_LOCAL_NAME_REGEX.matchEntire(name) ?: return CmbBleAdvertisementResult.NotCmb
    // Only the first manufacturer block of exactly 7 bytes is used: 6 MAC bytes followed by 1
    // status byte.
    val manufacturerData = manufacturerDataBlocks.firstOrNull { it.size == 7 }
        ?: return CmbBleAdvertisementResult.Invalid
    val macSuffix = manufacturerData.copyOfRange(0, 6).joinToString(separator = "") {
        "%02X".format(Locale.ROOT, it.toInt() and 0xFF)
    }
    // Example: MAC bytes 12 34 56 78 9A BC give "123456789ABC". Its last four characters, "9ABC",
    // match the name "CMB7-9abc" once the name is uppercased.
    if (macSuffix.takeLast(4) != nameMatch.groupValues[2].uppercase(Locale.ROOT)) {
        return CmbBleAdvertisementResult.Invalid
    }

    // Status byte 0x01 means not configured and 0x02 means configured; any other value makes the
    // advertisement Invalid.
    val configured = when (manufacturerData[6].toInt() and 0xFF) {
        0x01 -> false
        0x02 -> true
        else -> return CmbBleAdvertisementResult.Invalid
    }
    return CmbBleAdvertisementResult.Parsed(nameMatch.groupValues[1], macSuffix, configured)
}

/**
 * The match ignores case. Group 1 holds the digits after CMB and group 2 holds the four hex
 * characters after the dash.
 */
private val CMB_LOCAL_NAME_REGEX = Regex("^CMB(\\d+)-([0-9A-F]{4})$", RegexOption.IGNORE_CASE)

internal fun isGizwitsV5Advertisement(fieldData: ByteArray): Boolean {
    if (fieldData.size < 14) {
        return false
    }
    // The first two bytes are read high byte first, so bytes 3D 00 give 0x3D00. The data must also
    // be at least 14 bytes long.
    val companyId = ((fieldData[0].toInt() and 0xFF) shl 8) or (fieldData[1].toInt() and 0xFF)
    return companyId == 0x3D00
}

/** QingKe modules advertise company id 0x0922, in either byte order, and at least 15 bytes. */
internal fun isQingKeAdvertisement(fieldData: ByteArray): Boolean {
    if (fieldData.size < 15) return false
    // Checking both values accepts bytes 09 22 and 22 09.
    val companyId = ((fieldData[0].toInt() and 0xFF) shl 8) or (fieldData[1].toInt() and 0xFF)
    return companyId == 0x0922 || companyId == 0x2209
}

/**
 * SCAN_FAILED_ALREADY_STARTED is the only failure code that counts as a scan still running.
 */
internal fun isBleScanActiveAfterFailure(errorCode: Int): Boolean {
    return errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED
}
