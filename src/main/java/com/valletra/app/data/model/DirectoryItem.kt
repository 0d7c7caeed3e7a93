/*
 * Describes one directory entry decoded from JSON with kotlinx.serialization.
 */
package com.valletra.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to empty strings or zero, and two properties map snake_case keys.
 */
@Serializable
data class DirectoryItem(
    val title: String = "",
    val url: String = "",
    @SerialName("post_id") val postId: Int = 0,
    val cover: String = "",
    val excerpt: String = "",
    @SerialName("price_badge") val priceBadge: String = ""
)
