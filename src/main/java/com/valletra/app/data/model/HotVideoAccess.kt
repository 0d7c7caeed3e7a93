/*
 * Holds a serializable snapshot of a user's hot-video access, decoded from snake_case JSON keys
 * through SerialName, with defaults filling in any field the payload omits.
 */
package com.valletra.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * dailyLimit stays null when its key is absent, which differs from a limit of 0; unlimited is a
 * separate flag decoded on its own, so both values are kept independently.
 */
@Serializable
data class HotVideoAccess(
    val scope: String = "daily",
    @SerialName("is_authenticated") val isAuthenticated: Boolean = false,
    @SerialName("user_id") val userId: Int = 0,
    @SerialName("is_vip") val isVip: Boolean = false,
    @SerialName("vip_level") val vipLevel: Int = 0,
    @SerialName("vip_name") val vipName: String = "",
    @SerialName("vip_expire_text") val vipExpireText: String = "",
    @SerialName("daily_limit") val dailyLimit: Int? = null,
    val unlimited: Boolean = false,
    @SerialName("reset_at") val resetAt: String = ""
)
