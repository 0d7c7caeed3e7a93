/*
 * Creates the AppContainer at startup, then sets up the notification channel and daily schedule,
 * and supplies Coil's image loader and WorkManager's configuration. looksLikeMediaUrl and the
 * appContainer extension serve the rest of the app.
 */
package com.valletra.app

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.valletra.app.notification.AppNotifications
import com.valletra.app.notification.DailyNotificationScheduler

class ValletraAppApplication : Application(), ImageLoaderFactory, Configuration.Provider {
    lateinit var container: AppContainer

    override fun onCreate() {
        super.onCreate()
        // Must come first, because reading the lateinit container before this assignment throws.
        container = AppContainer(this)
        AppNotifications.ensureChannel(this)
        DailyNotificationScheduler.schedule(this)
    }

    // WorkManager starts on demand with this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .okHttpClient { container.coilImageClient }
            .crossfade(true)
            .build()
    }
}

/**
 * Checks for the extension anywhere in the lowercased URL, not only at the end, so "/a.JPG?x=1"
 * and "/x.png/page" both return true.
 */
internal fun looksLikeMediaUrl(url: String): Boolean {
    val lower = url.lowercase()
    return listOf(
        ".jpg",
        ".jpeg",
        ".png",
        ".webp",
        ".gif",
        ".bmp",
        ".avif",
        ".svg",
        ".mp4",
        ".webm",
        ".m3u8",
        ".mov",
        ".m4v"
    ).any { suffix -> lower.contains(suffix) }
}

/**
 * The cast works only when the application class is ValletraAppApplication.
 */
val Context.appContainer: AppContainer
    get() = (applicationContext as ValletraAppApplication).container
