package com.valletra.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Coser 信息
@Serializable
data class CoserItem(
    val id: Int = 0,
    val code: String = "",
    val name: String = "",
    val title: String = "",
    @SerialName("issue_count") val issueCount: Int = 0,
    val cover: String = "",
    val summary: String = "",      // 描述
    @SerialName("episode_count") val episodeCount: Int = 0,
    @SerialName("updated_at") val updatedAt: String = "",
    val link: String = ""
)
