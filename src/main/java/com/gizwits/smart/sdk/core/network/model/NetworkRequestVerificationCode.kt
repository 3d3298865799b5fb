/*
 * Memberless marker type, implemented here by the phone verification request.
 */
package com.gizwits.smart.sdk.core.network.model

interface NetworkRequestVerificationCode
