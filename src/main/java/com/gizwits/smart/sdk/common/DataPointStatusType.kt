/*
 * Lists data point access kinds; UNKNOWN covers unrecognised JSON values.
 */
package com.gizwits.smart.sdk.common

enum class DataPointStatusType {
    FAULT,
    ALERT,
    READONLY,
    WRITABLE,
    UNKNOWN
}
