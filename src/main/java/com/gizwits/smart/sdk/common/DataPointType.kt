/*
 * Lists data point value kinds, and all unsigned integer widths share NUMBER.
 */
package com.gizwits.smart.sdk.common

enum class DataPointType {
    NUMBER,
    BOOLEAN,
    ENUM,
    BINARY,
    UNKNOWN
}
