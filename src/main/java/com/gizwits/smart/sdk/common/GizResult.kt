/*
 * Wraps either a success value or a Throwable error, and success means only that the error is
 * null, so map, onSuccess and onFailure all branch on that one field. map calls transform only on
 * success and otherwise carries the same error into a new result. onSuccess and onFailure return
 * the same instance, so calls can be chained.
 */
package com.gizwits.smart.sdk.common

/**
 * Kotlin Result 风格的结果类
 * 
 * @param T 成功时的值类型
 * @param E 失败时的错误类型
 */
class GizResult<T, E : Throwable> private constructor(
    /**
     * 值（仅成功时有意义）
     */
    val value: T,
    private val error: E?
) {
    
    /**
     * 是否成功
     */
    val isSuccess: Boolean
        get() = error == null
    
    /**
     * 是否失败
     */
    val isFailure: Boolean
        get() = error != null
    
    /**
     * 异常（如果失败）或 null（如果成功）
     */
    fun exceptionOrNull(): E? = error
    
    /**
     * 映射值
     */
    @Suppress("UNCHECKED_CAST")
    fun <R> map(transform: (T) -> R): GizResult<R, E> =
        if (isSuccess) success(transform(value)) else failure(error as E)
    
    /**
     * 成功时执行
     */
    fun onSuccess(action: (T) -> Unit): GizResult<T, E> {
        // Runs action only when the error is null, and returns this either way.
        if (isSuccess) action(value)
        return this
    }
    
    /**
     * 失败时执行
     */
    fun onFailure(action: (E) -> Unit): GizResult<T, E> {
        // Copying the error to a local lets the compiler smart-cast it from E? to E before action
        // is called.
        val e = exceptionOrNull()
        if (e != null) action(e)
        return this
    }
    
    companion object {
        /**
         * 创建成功结果
         */
        fun <T, E : Throwable> success(value: T): GizResult<T, E> = GizResult(value, null)
        
        /**
         * 创建失败结果
         */
        @Suppress("UNCHECKED_CAST")
        fun <T, E : Throwable> failure(error: E): GizResult<T, E> = GizResult(null as T, error)
    }
}
