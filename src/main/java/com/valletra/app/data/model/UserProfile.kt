/*
 * Holds a user's profile as the server sends it, with SerialName mapping its snake_case keys.
 * Every field has a default, so a missing key decodes as zero, an empty string or false.
 */
package com.valletra.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserProfile(
    val id: Int = 0,
    val username: String = "",
    @SerialName("display_name") val displayName: String = "",
    @SerialName("is_vip") val isVip: Boolean = false,
    @SerialName("vip_level") val vipLevel: Int = 0,
    @SerialName("vip_name") val vipName: String = ""
)
