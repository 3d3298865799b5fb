/*
 * Base for SDK handlers: initialize(context) must run first, since it sets the lateinit context
 * and scope, then calls the subclass's initialize and registers deregister for SDK deregistration.
 */
package com.gizwits.smart.sdk.core.module

import android.content.Context
import com.gizwits.smart.sdk.GizSDKManagerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

abstract class GizBaseHandler {


    protected lateinit var applicationContext: Context

    protected lateinit var factoryJob:Job
    protected lateinit var factoryScope:CoroutineScope

    fun initialize(context: Context){
        applicationContext = context.applicationContext
        // Cancelled with the root job; one failing child doesn't cancel the others.
        factoryJob =SupervisorJob(GizSDKManagerImpl.rootJob)
        factoryScope = CoroutineScope(factoryJob)
        initialize()
        GizSDKManagerImpl.onDeregister { deregister() }
    }

    protected abstract fun initialize()

    abstract fun deregister()


}
