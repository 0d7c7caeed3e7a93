/*
 * Wraps a serializable list of FeedItem; a missing items key decodes as an empty list.
 */
package com.valletra.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FavoritesResponse(
    val items: List<FeedItem> = emptyList()
)
