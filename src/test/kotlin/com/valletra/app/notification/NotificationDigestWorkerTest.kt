/*
 * Runs NotificationDigestWorker against the portal stub and checks what it posts, what it records
 * and what it schedules. Most tests call doWork directly, while one drives the worker through a
 * test WorkManager. Items already recorded in prefs as notified are skipped. Without notification
 * permission, the worker posts nothing and records nothing. A failed fetch makes the worker retry,
 * and each run re-arms both daily slots.
 */
package com.valletra.app.notification

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.valletra.app.AppContainer
import com.valletra.app.MainActivity
import com.valletra.app.PortalStub
import com.valletra.app.ValletraAppApplication
import com.valletra.app.appContainer
import com.valletra.app.slotWorks
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationDigestWorkerTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtStub() = PortalStub.use()
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * The notified-id set in prefs is shared with the worker, so tests seed and read it here.
     */
    private val prefs = app.appContainer.prefs

    /**
     * This builds and runs the worker directly, skipping WorkManager's delay and scheduling.
     */
    private fun runWorker(): Result =
        runBlocking { TestListenableWorkerBuilder<NotificationDigestWorker>(app).build().doWork() }

    /**
     * The digest is always checked as notification 2001, reading its expanded text.
     */
    private fun postedText(): String? =
        shadowOf(manager).getNotification(2001)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun postsNewItemsOnceAndReschedulesBothSlots() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val before = slotWorks(app).mapValues { (_, works) -> works.single().id }
        assertEquals(Result.success(), runWorker())

        val posted = shadowOf(manager).getNotification(2001)
        assertEquals(AppNotifications.CHANNEL_ID, posted.channelId)
        // All six digest items are new, so the text includes the count 6 and the title Blue hour.
        assertTrue(postedText()!!.contains("6") && postedText()!!.contains("Blue hour"))
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)
        // Every posted item is recorded as a type-id key, so later runs skip it.
        val keys = setOf("album-108", "post-107", "video-106", "album-105", "post-104", "album-103")
        assertEquals(keys, runBlocking { prefs.readNotifiedIds() })
        // After a run, both slots hold new work ids, so the worker re-armed them.
        slotWorks(app).forEach { (name, works) -> assertNotEquals(before[name], works.single().id) }

        // Cancelling first means an empty result below shows the second run posted nothing, since
        // every item was already recorded.
        manager.cancelAll()
        assertEquals(Result.success(), runWorker())
        assertNull(postedText())
    }

    @Test
    fun scheduledRunPostsAndKeepsItsSlotArmed() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A synchronous executor lets the test drive WorkManager's scheduling and state directly.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        DailyNotificationScheduler.schedule(app)
        val run = slotWorks(app).getValue("coslm-notify-midday").single().id
        // This marks the midday run's delay as passed so WorkManager starts it now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(run)
        val workManager = WorkManager.getInstance(app)
        // The coroutine worker runs off this thread.
        while (workManager.getWorkInfoById(run).get()?.state?.isFinished == false) Thread.sleep(10)

        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(run).get()?.state)
        assertTrue(postedText()!!.contains("Blue hour"))
        // The succeeded run stays listed under its unique name alongside the newly enqueued run
        // for the next day.
        val next = slotWorks(app).getValue("coslm-notify-midday").single { it.id != run }
        assertEquals(WorkInfo.State.ENQUEUED, next.state)
        assertTrue(next.initialDelayMillis in 1..24 * 3600_000L)
    }

    @Test
    fun oneNewItemShowsItsSourceAndTitle() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Five of the six keys are marked, leaving only album-103 as new.
        runBlocking { prefs.appendNotifiedIds(listOf("album-108", "post-107", "video-106", "album-105", "post-104")) }
        assertEquals(Result.success(), runWorker())
        // A single new item is shown as its source and title, joined by a middle dot.
        assertEquals("Gallery \u00b7 Night studio", postedText())
    }

    @Test
    fun withoutPermissionNothingIsPosted() {
        // Without permission, the run still succeeds. Because nothing is marked notified, a later
        // run with permission still treats every item as new.
        assertEquals(Result.success(), runWorker())
        assertEquals(0, shadowOf(manager).allNotifications.size)
        assertEquals(emptySet<String>(), runBlocking { prefs.readNotifiedIds() })
    }

    @Test
    fun fetchFailureRetries() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Port 1 on the local host refuses connections, so the fetch fails.
        System.setProperty("valletra.baseUrl", "http://127.0.0.1:1/")
        try {
            (app as ValletraAppApplication).container = AppContainer(app)
            assertEquals(Result.retry(), runWorker())
        } finally {
            // The stub address is restored in finally, so later tests use the stub again even if
            // the assertion fails.
            PortalStub.use()
        }
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }
}
