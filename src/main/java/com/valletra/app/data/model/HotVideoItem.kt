/*
 * Holds one hot-video entry decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * camelCase properties through SerialName.
 */
package com.valletra.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to an empty string, zero count or empty
 * tag list instead of failing.
 */
@Serializable
data class HotVideoItem(
    val id: String = "",
    val title: String = "",
    val summary: String = "",
    @SerialName("video_url") val videoUrl: String = "",
    @SerialName("cover_url") val coverUrl: String = "",
    val author: String = "",
    @SerialName("author_id") val authorId: String = "",
    val source: String = "",
    val likes: Int = 0,
    val favorites: Int = 0,
    @SerialName("duration_seconds") val durationSeconds: Int = 0,
    @SerialName("published_at") val publishedAt: String = "",
    val tags: List<String> = emptyList()
)
