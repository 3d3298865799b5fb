/*
 * Wraps a Result flow so collectors receive only successful commands, with ResultUnwrapCollector
 * filtering out failures.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.core.module.model.DataPointStateCommand
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters out failure results and unwraps success values
 */
internal class ResultUnwrapFlow(
    private val source: Flow<Result<DataPointStateCommand>>
) : Flow<DataPointStateCommand> {

    override suspend fun collect(collector: FlowCollector<DataPointStateCommand>) {
        // Each collect call starts a fresh collection of the source.
        source.collect(ResultUnwrapCollector(collector))
    }
}
