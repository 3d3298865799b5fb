/*
 * Maps numeric Wi-Fi disconnect reason codes to enum entries, each with a Chinese description and,
 * for some, a shorter user-facing message. Lookup runs from code through fromCode to an entry and
 * then to getDescription or getUserFriendlyMessage. getUserFriendlyMessage falls back to
 * getDescription for entries it does not list. The static overloads in the companion wrap the same
 * path and return a generic unknown-error text that includes the code when no entry matches.
 */
package com.gizwits.smart.sdk.common

/**
 * WiFi 错误原因代码
 */
enum class GizWiFiErrorReason(val code: Int) {
    /**
     * Codes 1 through 39 run without gaps, but the numbering jumps after that, so not every
     * integer in range has an entry.
     */
    UNSPECIFIED(1),                    // 未指定原因
    AUTH_EXPIRE(2),                    // 认证过期
    AUTH_LEAVE(3),                     // 由于离开而取消认证
    DISASSOC_DUE_TO_INACTIVITY(4),     // 由于不活动而解除关联
    ASSOC_TOOMANY(5),                  // 关联的站点太多
    CLASS2_FRAME_FROM_NONAUTH_STA(6),  // 从未认证的站点接收到数据帧
    CLASS3_FRAME_FROM_NONASSOC_STA(7), // 从未关联的站点接收到数据帧
    ASSOC_LEAVE(8),                    // 由于离开而解除关联
    ASSOC_NOT_AUTHED(9),               // 已关联但未认证
    DISASSOC_PWRCAP_BAD(10),           // 由于功率能力差而解除关联
    DISASSOC_SUPCHAN_BAD(11),          // 由于不支持的信道而解除关联
    BSS_TRANSITION_DISASSOC(12),       // 由于 BSS 转换而解除关联
    IE_INVALID(13),                    // 无效的信息元素
    MIC_FAILURE(14),                   // MIC 失败
    FOUR_WAY_HANDSHAKE_TIMEOUT(15),    // 四次握手超时
    GROUP_KEY_UPDATE_TIMEOUT(16),      // 组密钥更新超时
    IE_IN_4WAY_DIFFERS(17),            // 四次握手中的信息元素不同
    GROUP_CIPHER_INVALID(18),          // 无效的组密码
    PAIRWISE_CIPHER_INVALID(19),       // 无效的成对密码
    AKMP_INVALID(20),                  // 无效的密钥管理协议
    UNSUPP_RSN_IE_VERSION(21),         // 不支持的 RSN 版本
    INVALID_RSN_IE_CAP(22),            // 无效的 RSN 能力
    IEEE_8021X_AUTH_FAILED(23),        // 802.1X 认证失败
    CIPHER_SUITE_REJECTED(24),         // 密码套件被拒绝
    TDLS_PEER_UNREACHABLE(25),         // TDLS 对等点不可达
    TDLS_UNSPECIFIED(26),              // TDLS 未指定错误
    SSP_REQUESTED_DISASSOC(27),        // 服务器请求断开连接
    NO_SSP_ROAMING_AGREEMENT(28),      // 无漫游协议
    BAD_CIPHER_OR_AKM(29),             // 错误的密码或密钥管理
    NOT_AUTHORIZED_THIS_LOCATION(30),  // 在此位置未授权
    SERVICE_CHANGE_PRECLUDES_TS(31),   // 服务更改排除时间规范
    UNSPECIFIED_QOS(32),               // 未指定的 QoS 错误
    NOT_ENOUGH_BANDWIDTH(33),          // 带宽不足
    MISSING_ACKS(34),                  // 缺少确认
    EXCEEDED_TXOP(35),                 // 超过传输机会
    STA_LEAVING(36),                   // 站点离开
    END_BA(37),                        // 块确认结束
    UNKNOWN_BA(38),                    // 未知块确认
    TIMEOUT(39),                       // 超时
    /**
     * Codes 40 to 45 have no entry, and fromCode returns null for them.
     */
    PEER_INITIATED(46),                // 对等方断开连接
    AP_INITIATED(47),                  // 路由器断开连接
    INVALID_FT_ACTION_FRAME_COUNT(48), // 无效的快速转换动作帧计数
    INVALID_PMKID(49),                 // 无效的 PMKID
    INVALID_MDE(50),                   // 无效的移动域元素
    INVALID_FTE(51),                   // 无效的快速转换元素
    /**
     * Codes 52 to 66 have no entry, and neither do 69 to 199.
     */
    TRANSMISSION_LINK_ESTABLISH_FAILED(67), // 传输链接建立失败
    ALTERNATIVE_CHANNEL_OCCUPIED(68),  // 备用信道被占用
    /**
     * From 200 to 212 the codes are contiguous again.
     */
    BEACON_TIMEOUT(200),               // 信标超时
    NO_AP_FOUND(201),                  // 未找到路由器
    AUTH_FAIL(202),                    // 认证失败
    ASSOC_FAIL(203),                   // 关联失败
    HANDSHAKE_TIMEOUT(204),            // 握手超时
    CONNECTION_FAIL(205),              // 连接失败
    AP_TSF_RESET(206),                 // 路由器时间同步重置
    ROAMING(207),                      // 正在漫游
    ASSOC_COMEBACK_TIME_TOO_LONG(208), // 关联返回时间太长
    SA_QUERY_TIMEOUT(209),             // 安全关联查询超时
    NO_AP_FOUND_WITH_COMPATIBLE_SECURITY(210), // 未找到具有兼容安全设置的路由器
    NO_AP_FOUND_IN_AUTHMODE_THRESHOLD(211),    // 未在认证模式中找到路由器
    NO_AP_FOUND_IN_RSSI_THRESHOLD(212);       // 路由器信号太弱

    /**
     * 获取错误描述
     */
    fun getDescription(): String {
        // The when has no else branch and must stay exhaustive, so adding an enum entry without a
        // description here fails to compile.
        return when (this) {
            UNSPECIFIED -> "未指定原因"
            AUTH_EXPIRE -> "认证过期"
            AUTH_LEAVE -> "由于离开而取消认证"
            DISASSOC_DUE_TO_INACTIVITY -> "由于不活动而解除关联"
            ASSOC_TOOMANY -> "关联的站点太多"
            CLASS2_FRAME_FROM_NONAUTH_STA -> "从未认证的站点接收到数据帧"
            CLASS3_FRAME_FROM_NONASSOC_STA -> "从未关联的站点接收到数据帧"
            ASSOC_LEAVE -> "由于离开而解除关联"
            ASSOC_NOT_AUTHED -> "已关联但未认证"
            DISASSOC_PWRCAP_BAD -> "由于功率能力差而解除关联"
            DISASSOC_SUPCHAN_BAD -> "由于不支持的信道而解除关联"
            BSS_TRANSITION_DISASSOC -> "由于 BSS 转换而解除关联"
            IE_INVALID -> "无效的信息元素"
            MIC_FAILURE -> "MIC 失败"
            FOUR_WAY_HANDSHAKE_TIMEOUT -> "四次握手超时"
            GROUP_KEY_UPDATE_TIMEOUT -> "组密钥更新超时"
            IE_IN_4WAY_DIFFERS -> "四次握手中的信息元素不同"
            GROUP_CIPHER_INVALID -> "无效的组密码"
            PAIRWISE_CIPHER_INVALID -> "无效的成对密码"
            AKMP_INVALID -> "无效的密钥管理协议"
            UNSUPP_RSN_IE_VERSION -> "不支持的 RSN 版本"
            INVALID_RSN_IE_CAP -> "无效的 RSN 能力"
            IEEE_8021X_AUTH_FAILED -> "802.1X 认证失败"
            CIPHER_SUITE_REJECTED -> "密码套件被拒绝"
            TDLS_PEER_UNREACHABLE -> "TDLS 对等点不可达"
            TDLS_UNSPECIFIED -> "TDLS 未指定错误"
            SSP_REQUESTED_DISASSOC -> "服务器请求断开连接"
            NO_SSP_ROAMING_AGREEMENT -> "无漫游协议"
            BAD_CIPHER_OR_AKM -> "错误的密码或密钥管理"
            NOT_AUTHORIZED_THIS_LOCATION -> "在此位置未授权"
            SERVICE_CHANGE_PRECLUDES_TS -> "服务更改排除时间规范"
            UNSPECIFIED_QOS -> "未指定的 QoS 错误"
            NOT_ENOUGH_BANDWIDTH -> "带宽不足"
            MISSING_ACKS -> "缺少确认"
            EXCEEDED_TXOP -> "超过传输机会"
            STA_LEAVING -> "站点离开"
            END_BA -> "块确认结束"
            UNKNOWN_BA -> "未知块确认"
            TIMEOUT -> "超时"
            PEER_INITIATED -> "对等方断开连接"
            AP_INITIATED -> "路由器断开连接"
            INVALID_FT_ACTION_FRAME_COUNT -> "无效的快速转换动作帧计数"
            INVALID_PMKID -> "无效的 PMKID"
            INVALID_MDE -> "无效的移动域元素"
            INVALID_FTE -> "无效的快速转换元素"
            TRANSMISSION_LINK_ESTABLISH_FAILED -> "传输链接建立失败"
            ALTERNATIVE_CHANNEL_OCCUPIED -> "备用信道被占用"
            BEACON_TIMEOUT -> "信标超时"
            NO_AP_FOUND -> "未找到路由器"
            AUTH_FAIL -> "认证失败"
            ASSOC_FAIL -> "关联失败"
            HANDSHAKE_TIMEOUT -> "握手超时"
            CONNECTION_FAIL -> "连接失败"
            AP_TSF_RESET -> "路由器时间同步重置"
            ROAMING -> "正在漫游"
            ASSOC_COMEBACK_TIME_TOO_LONG -> "关联返回时间太长"
            SA_QUERY_TIMEOUT -> "安全关联查询超时"
            NO_AP_FOUND_WITH_COMPATIBLE_SECURITY -> "未找到具有兼容安全设置的路由器"
            NO_AP_FOUND_IN_AUTHMODE_THRESHOLD -> "未在认证模式中找到路由器"
            NO_AP_FOUND_IN_RSSI_THRESHOLD -> "路由器信号太弱"
        }
    }

    /**
     * 获取用户友好的错误消息
     */
    fun getUserFriendlyMessage(): String {
        // Only the entries listed here get a shorter message, and every other entry, such as
        // MIC_FAILURE, falls through to its getDescription text.
        return when (this) {
            // Three different codes, 2, 23 and 202, all give the same wrong-password message.
            AUTH_EXPIRE, IEEE_8021X_AUTH_FAILED, AUTH_FAIL -> "WiFi 密码错误"
            // Both handshake timeouts, 15 and 204, also point the user to the password.
            FOUR_WAY_HANDSHAKE_TIMEOUT, HANDSHAKE_TIMEOUT -> "连接握手失败，请检查密码"
            TIMEOUT -> "连接超时"
            BEACON_TIMEOUT -> "WiFi 信号丢失"
            NO_AP_FOUND -> "未找到 WiFi 网络"
            ASSOC_FAIL -> "无法关联到路由器"
            CONNECTION_FAIL -> "连接失败，请重试"
            NO_AP_FOUND_WITH_COMPATIBLE_SECURITY -> "WiFi 加密方式不兼容"
            // Among the threshold codes only 212 has its own message, and 211 falls back to its
            // description.
            NO_AP_FOUND_IN_RSSI_THRESHOLD -> "WiFi 信号太弱"
            else -> getDescription()
        }
    }

    /**
     * Static helpers take the raw integer code, for callers that do not yet hold an enum entry.
     */
    companion object {
        /**
         * 根据错误代码获取 WiFi 错误原因
         */
        fun fromCode(code: Int): GizWiFiErrorReason? {
            // Scans every entry on each call and returns null for any code without an entry, such
            // as 0, 40 or 300. Codes are unique, so at most one entry matches.
            return values().find { it.code == code }
        }

        /**
         * 获取错误描述（静态方法）
         */
        fun getDescription(code: Int): String {
            // For an unknown code such as 45, fromCode returns null and the fallback text embeds
            // 45. Otherwise the entry's member getDescription is called, not this static overload.
            return fromCode(code)?.getDescription()
                ?: "未知错误（错误码：$code）"
        }

        /**
         * 获取用户友好的错误描述（静态方法）
         */
        fun getUserFriendlyMessage(code: Int): String {
            // Uses the same lookup and fallback as the static getDescription but goes through
            // getUserFriendlyMessage, so 202 gives the wrong-password text and 45 gives the
            // unknown-error text.
            return fromCode(code)?.getUserFriendlyMessage()
                ?: "未知错误（错误码：$code）"
        }
    }
}
