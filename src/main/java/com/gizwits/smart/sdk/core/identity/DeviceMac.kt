package com.gizwits.smart.sdk.core.identity

import java.util.Locale

/**
 * 设备 MAC 地址的规范化与判值工具。
 *
 * 把"是物理 MAC 还是其他设备标识"这条分类规则收敛到一处。
 *
 * 设计点:
 * - **大小写规则**:物理 MAC(去掉 `:`/`-` 分隔符与首尾空白后为 12 位 hex)
 *   统一规范为无分隔符的大写形式;其他标识符只做 trim 与大写。
 * - **判值**:用 [matches] 比较两个 MAC,不要在调用点 inline 复判。
 * - **Identity key**:[identityKey] 把物理 MAC 形式的差异(`:`、`-`、大小写)与
 *   产品归属一起折叠成一个稳定 key。
 */
object DeviceMac {

    /**
     * canonical 形式。
     *
     * - 物理 MAC 规范到「去 `:`/`-` 后的大写 hex(12 位)」。
     * - 其他标识符 trim 后转大写。
     */
    fun canonicalize(rawMac: String): String {
        val trimmed = rawMac.trim()
        val compact = trimmed.filterNot { it == ':' || it == '-' }
        // Separators are dropped only when 12 hex digits remain, so "aa:bb:cc:dd:ee:ff" and
        // "AA-BB-CC-DD-EE-FF" both give "AABBCCDDEEFF".
        val isPhysicalMac = compact.length == 12 && compact.all { it.isHexDigit() }
        return if (isPhysicalMac) {
            compact.uppercase(Locale.ROOT)
        } else {
            // Other identifiers keep any inner ':' or '-'.
            trimmed.uppercase(Locale.ROOT)
        }
    }

    /**
     * 仅当 [canonicalize] 后两侧相等才算同一设备。
     */
    fun matches(first: String, second: String): Boolean {
        return canonicalize(first) == canonicalize(second)
    }

    /**
     * 稳定 identity key,供 map / set 使用。
     *
     * 两个 canonical 化后相等、且 `productKey` 精确相等的 peer 共享同一 key。
     */
    fun identityKey(rawMac: String, productKey: String): String {
        // The NUL separator stops mac "A1" with key "B" from colliding with mac "A" and key "1B".
        // productKey is neither trimmed nor case-folded.
        return canonicalize(rawMac) + "\u0000" + productKey
    }
}

private fun Char.isHexDigit(): Boolean {
    return this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'
}
