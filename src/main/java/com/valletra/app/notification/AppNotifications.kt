/*
 * Registers the channel that digest notifications post to under CHANNEL_ID.
 */
package com.valletra.app.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object AppNotifications {
    const val CHANNEL_ID = "coslm_digest"

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "cos\u8054\u76df \u66f4\u65b0\u63d0\u9192",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "\u6bcf\u5929\u4e2d\u5348\u548c\u665a\u4e0a\u62c9\u53d6\u6700\u65b0\u91c7\u96c6\u6458\u8981"
        }
        // Re-creating an existing channel only updates its name and description, so repeated calls
        // never duplicate it.
        manager.createNotificationChannel(channel)
    }
}
