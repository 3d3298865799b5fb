/*
 * Installs as the default uncaught exception handler. It sorts each crash by whether its stack
 * trace mentions the SDK package, and only SDK crashes are sent to Sentry. Both kinds are logged,
 * then the crash goes on to the earlier handler.
 */
package com.gizwits.smart.sdk

import com.gizwits.smart.sdk.Sentry.sendSentryError
import com.gizwits.smart.sdk.log.GizLog

class CustomUncaughtExceptionHandler : Thread.UncaughtExceptionHandler {
    /**
     * This is read when the instance is built, so building it before it is installed keeps the
     * earlier handler for chaining.
     */
    private val defaultUncaughtExceptionHandler: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        val isGizException = throwable.stackTraceToString().contains("com.gizwits.smart")
        if (isGizException) {
            GizLog.logger.e("SDK CRASH：${throwable.localizedMessage}")
            sendSentryError(throwable, mapOf())
        } else {
            GizLog.logger.e("APP CRASH：${throwable.localizedMessage}")
        }
        defaultUncaughtExceptionHandler?.uncaughtException(thread, throwable)
    }
}
