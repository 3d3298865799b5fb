/*
 * Immutable user record in which only userId and isAnonymous are required, and every other profile
 * field may be null.
 */
package com.gizwits.smart.sdk.core.data.model

data class UserInfo(
    val userId: String,
    val isAnonymous: Boolean,
    val userName: String?,
    val name: String?,
    val email: String?,
    val phone: String?,
    val gender: String?,
    val birthday: String?,
    val address: String?,
    val language: String?,
    val remark: String?
)
