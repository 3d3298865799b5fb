/*
 * Progress events sent to the handler passed to provideWiFiCredentials while Wi-Fi credentials are
 * provided to a device. The sealed hierarchy lets a handler match every case exhaustively with
 * when. All cases but one are singleton objects with no data.
 */
package com.gizwits.smart.sdk.common

sealed class ProvideWiFiCredentialsEvent {
    /**
     * Every case sets this to a string equal to its own class name.
     */
    abstract val eventName:String;

    /**
     * 设备端路由连接状态
     */
    data class GIZ_ROUTER_CONNECT_RESULT(
        val code:Int,
        val message:String,
    ):ProvideWiFiCredentialsEvent(){
        /**
         * The only case with fields, so each report is a separate instance compared by value.
         */
        override val eventName: String = "GIZ_ROUTER_CONNECT_RESULT"
    }

    /**
     * 已连接设备的wifi信号
     */
    object GIZ_CONNECT_SUCCESS:ProvideWiFiCredentialsEvent(){
        override val eventName: String = "GIZ_CONNECT_SUCCESS"
    }

    /**
     * 数据发送中
     */
    object GIZ_CONFIG_SEND_SUCCESS:ProvideWiFiCredentialsEvent(){
        override val eventName: String = "GIZ_CONFIG_SEND_SUCCESS"
    }

    /**
     * 数据接收中
     */
    object GIZ_CONFIG_RECV_SUCCESS:ProvideWiFiCredentialsEvent(){
        override val eventName: String = "GIZ_CONFIG_RECV_SUCCESS"
    }

    /**
     * 机智云服务器后台以及配网结束
     */
    object GIZ_CONFIG_SUCCESS:ProvideWiFiCredentialsEvent(){
        override val eventName: String = "GIZ_CONFIG_SUCCESS"
    }

    /**
     * 设备未连上路由器
     */
    object GIZ_ROUTER_NO_CONNECT:ProvideWiFiCredentialsEvent(){
        override val eventName: String = "GIZ_ROUTER_NO_CONNECT"
    }

    /**
     * 设备已连上路由器
     */
    object GIZ_ROUTER_CONNECT_SUCCESS:ProvideWiFiCredentialsEvent(){
        override val eventName: String = "GIZ_ROUTER_CONNECT_SUCCESS"
    }


}
