/*
 * Flattens a QingKe config wrapper into a config object whose string fields are never null.
 */
package com.gizwits.smart.sdk.core.network.model

/**
 * QingKe NetworkResponse Wrappers.
 * */
fun NetworkFetchQingKeConfigInfoWapper.asQingKeConfigInfo(): NetworkFetchQingKeConfigInfo {
    // When data is null, every string field becomes an empty string and status stays null.
    return NetworkFetchQingKeConfigInfo(
            activationUrl = this.data?.activationUrl ?: "",
            bindCode = this.data?.bindCode ?: "",
            mac = this.data?.mac ?: "",
            productId = this.data?.productId ?: "",
            status = this.data?.status,
            random = this.data?.random ?: "",
            randomKey = this.data?.randomKey ?: "",
            userToken = this.data?.userToken ?: ""
    )
}
