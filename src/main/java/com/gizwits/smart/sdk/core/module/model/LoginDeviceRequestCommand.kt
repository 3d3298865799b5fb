/*
 * LOGIN_DEVICE (0x08) request with sn 0 that sends the passcode it is given.
 */
package com.gizwits.smart.sdk.core.module.model

import com.google.gson.annotations.SerializedName

internal class LoginDeviceRequestCommand(passcodeParam: String) : DeviceRequestCommand(DeviceCommandConstant.LOGIN_DEVICE) {

    @SerializedName("passcode")
    val passcode = passcodeParam
}
