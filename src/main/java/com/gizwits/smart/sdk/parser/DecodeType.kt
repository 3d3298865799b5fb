package com.gizwits.smart.sdk.parser

/**
 * Character set of a length-prefixed string read by BaseParser.parseLenStringFormat.
 */
enum class DecodeType {
    ASCII
}
