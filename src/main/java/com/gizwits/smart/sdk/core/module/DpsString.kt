/*
 * Renders key-value pairs as text, e.g. [a to 1, b to 2] gives {a: 1, b: 2}.
 */
package com.gizwits.smart.sdk.core.module

internal val Iterable<Pair<String, Any>>.dpsString: String
    get() = this.joinToString(", ", prefix = "{", postfix = "}") { "${it.first}: ${it.second}" }
