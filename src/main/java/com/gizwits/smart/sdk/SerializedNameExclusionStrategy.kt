/*
 * A Gson exclusion strategy that keeps only fields annotated with SerializedName and never skips
 * whole classes.
 */
package com.gizwits.smart.sdk

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.annotations.SerializedName

class SerializedNameExclusionStrategy : ExclusionStrategy {

    /**
     * A field without the annotation is dropped, whatever its visibility.
     */
    override fun shouldSkipField(fieldAttributes: FieldAttributes): Boolean {
        // 仅当字段具有 SerializedName 注解时才序列化该字段
        return fieldAttributes.getAnnotation(SerializedName::class.java) == null
    }

    override fun shouldSkipClass(clazz: Class<*>): Boolean {
        return false // 不跳过类
    }

}
