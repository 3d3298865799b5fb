package com.gizwits.smart.sdk.common

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest

/**
 * Suspends until the flow holds a value that meets the predicate and returns that value.
 */
suspend fun <T> waitUntil(flow: Flow<T>, predicate: suspend (T) -> Boolean): T = flow.first { predicate(it) }

/**
 * Combines the latest values of the flows and runs transform on each combination; a new
 * combination cancels a transform still running for the previous one.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T1, T2, R> combineTransformLatest(
    flow1: Flow<T1>,
    flow2: Flow<T2>,
    transform: suspend FlowCollector<R>.(T1, T2) -> Unit,
): Flow<R> = combine(flow1, flow2) { a, b -> Pair(a, b) }
    .transformLatest { (a, b) -> transform(a, b) }

@OptIn(ExperimentalCoroutinesApi::class)
fun <T1, T2, T3, R> combineTransformLatest(
    flow1: Flow<T1>,
    flow2: Flow<T2>,
    flow3: Flow<T3>,
    transform: suspend FlowCollector<R>.(T1, T2, T3) -> Unit,
): Flow<R> = combine(flow1, flow2, flow3) { a, b, c -> Triple(a, b, c) }
    .transformLatest { (a, b, c) -> transform(a, b, c) }
