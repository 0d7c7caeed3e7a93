/*
 * Holds a scroll position as an item index and offset, both defaulting to zero.
 */
package com.valletra.app.data.repository

data class ScrollAnchor(
    val index: Int = 0,
    val offset: Int = 0
)
