/*
 * Holds an ordered list of IDs and a starting index into it.
 */
package com.valletra.app.data.local

data class HotVideoOrderState(
    val orderedIds: List<String>,
    val initialIndex: Int
)
