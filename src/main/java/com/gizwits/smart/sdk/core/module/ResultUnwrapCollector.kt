/*
 * Drops failed Results from a stream and passes only the success values downstream.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.core.module.model.DataPointStateCommand
import kotlinx.coroutines.flow.FlowCollector

/**
 * Result unwrap collector that filters failures
 */
internal class ResultUnwrapCollector(
    private val collector: FlowCollector<DataPointStateCommand>
) : FlowCollector<Result<DataPointStateCommand>> {

    override suspend fun emit(value: Result<DataPointStateCommand>) {
        // A failure is skipped silently; its exception is neither logged nor rethrown.
        value.getOrNull()?.let { collector.emit(it) }
    }
}
