package com.valletra.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One page of a list: its items and where the page stands.
 */
@Serializable
data class PageResponse<T>(
    val items: List<T> = emptyList(),
    val page: Int = 1,
    @SerialName("per_page") val perPage: Int = 0,
    val total: Int = 0
)
