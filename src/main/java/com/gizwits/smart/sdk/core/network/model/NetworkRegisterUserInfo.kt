/*
 * Marker interface with no members; implementers share only this type.
 */
package com.gizwits.smart.sdk.core.network.model

interface NetworkRegisterUserInfo
