package com.valletra.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.valletra.app.notification.AppNotifications
import com.valletra.app.notification.NotificationDigestWorker
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start in its host here (not part of the test run; see README): Robolectric creates
 * ValletraAppApplication from the manifest, this opens MainActivity and prints what the app did,
 * then runs the digest worker once, in place of the wait WorkManager makes, against the stand-in
 * (or the server that -Dvalletra.baseUrl names).
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtServer() {
            if (System.getProperty("valletra.baseUrl") == null) PortalStub.use()
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(NotificationManager::class.java)!!
        println("application: ${app.javaClass.name}, server ${System.getProperty("valletra.baseUrl")}")
        println("channel: ${manager.getNotificationChannel(AppNotifications.CHANNEL_ID)?.id}")
        slotWorks(app).forEach { (name, works) ->
            works.forEach { println("work $name: ${it.state}, runs in ${Duration.ofMillis(it.initialDelayMillis)}") }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("activity: ${activity.localClassName}, theme ${app.resources.getResourceEntryName(activity.themeResId)}")
        println("asks for: ${shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList()}")

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val result = runBlocking { TestListenableWorkerBuilder<NotificationDigestWorker>(app).build().doWork() }
        val posted = shadowOf(manager).getNotification(2001)
        println("digest worker: $result")
        println("notification 2001: ${posted?.extras?.getCharSequence(Notification.EXTRA_TITLE)} | ${posted?.extras?.getCharSequence(Notification.EXTRA_TEXT)}")
    }
}
