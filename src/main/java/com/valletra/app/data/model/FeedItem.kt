/*
 * Holds one feed entry, decoded through kotlinx.serialization.
 */
package com.valletra.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing a key still decodes.
 */
@Serializable
data class FeedItem(
    val id: Int = 0,
    val type: String = "",
    val title: String = "",
    val source: String = ""
)
