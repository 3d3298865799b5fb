package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.common.GizBleModuleProfile

/**
 * 检查 profile 是否存在的谓词
 */
internal val profilePresent: suspend (GizBleModuleProfile?) -> Boolean = { it != null }
