/*
 * Holds a coser's detail record for kotlinx.serialization, mapping snake_case JSON keys onto the
 * preview image, directory and link fields.
 */
package com.valletra.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys; directoryCount is read as sent,
 * not computed from directoryItems.
 */
@Serializable
data class CoserDetail(
    val coser: CoserItem = CoserItem(),
    val summary: String = "",
    @SerialName("preview_images") val previewImages: List<String> = emptyList(),
    @SerialName("directory_items") val directoryItems: List<DirectoryItem> = emptyList(),
    @SerialName("directory_count") val directoryCount: Int = 0,
    @SerialName("web_link") val webLink: String = ""
)
