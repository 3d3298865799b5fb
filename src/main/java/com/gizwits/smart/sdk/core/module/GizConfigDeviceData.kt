/*
 * Empty interface; implementers need provide no members.
 */
package com.gizwits.smart.sdk.core.module

interface GizConfigDeviceData {
}
