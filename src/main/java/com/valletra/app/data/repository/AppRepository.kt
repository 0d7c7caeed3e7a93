/*
 * Passes digest requests through to AppApi and exposes UserPrefs to its callers. The limit goes to
 * the API unchanged, and the decoded response comes back as is.
 */
package com.valletra.app.data.repository

import com.valletra.app.data.local.UserPrefs
import com.valletra.app.data.model.NotificationDigestResponse
import com.valletra.app.data.network.AppApi

class AppRepository(
    private val api: AppApi,
    val prefs: UserPrefs
) {
    suspend fun getNotificationDigest(limit: Int): NotificationDigestResponse = api.getNotificationDigest(limit)
}
