/*
 * Helpers reading the network country ISO and a package's implementation version.
 */
package com.gizwits.smart.sdk.common

import android.content.Context
import android.telephony.TelephonyManager

import com.gizwits.smart.sdk.GizSDKManagerImpl

internal fun getCountryCode(): String {
    return (GizSDKManagerImpl.applicationContext.getSystemService(
        Context.TELEPHONY_SERVICE
    ) as TelephonyManager).networkCountryIso
}

internal fun getLibraryVersion(packageName: String): String {
    // Empty string if the package is undefined or has no version.
    return Package.getPackage(packageName)?.implementationVersion ?: ""
}
