/*
 * Holds the feed items offered for a notification digest. An absent list decodes as empty.
 */
package com.valletra.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NotificationDigestResponse(
    val items: List<FeedItem> = emptyList()
)
