/*
 * Decodes a favorite mutation reply; an absent favorited reads false, and an absent item becomes
 * FeedItem().
 */
package com.valletra.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteMutationResponse(
    val favorited: Boolean = false,
    val item: FeedItem = FeedItem()
)
