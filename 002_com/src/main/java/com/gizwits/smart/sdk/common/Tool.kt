/*
 * Reads the network country code through the telephony service and a package's implementation
 * version.
 */
package com.gizwits.smart.sdk.common

import android.content.Context
import android.telephony.TelephonyManager
import com.gizwits.smart.sdk.GizSDKManagerImpl

fun getCountryCode(): String {
    val telephonyManager = GizSDKManagerImpl.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val countryCode: String = telephonyManager.networkCountryIso
    return countryCode
}


fun getLibraryVersion(packageName:String): String {

    val packageObj = Package.getPackage(packageName)

    // Empty string when the package isn't found or has no version.
    return packageObj?.implementationVersion ?: ""
}
