/*
 * Describes the app's server-side settings. A missing daily hot-video limit decodes as zero.
 */
package com.valletra.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppConfig(
    @SerialName("hot_video_daily_limit") val hotVideoDailyLimit: Int = 0
)
