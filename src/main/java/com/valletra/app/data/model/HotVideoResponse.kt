/*
 * Holds one hot-video listing: its items and the caller's access. Absent keys fall back to empty
 * defaults.
 */
package com.valletra.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HotVideoResponse(
    val items: List<HotVideoItem> = emptyList(),
    val access: HotVideoAccess = HotVideoAccess()
)
