/*
 * Checks what application start-up leaves behind: the container, the notification channel, and one
 * pending work item for each of the two daily slots. It also checks that MainActivity asks for
 * notification permission only when that permission is missing. Finally, it checks that a boot
 * broadcast replaces both slots' work. slotWorks reads the pending work by unique name, and other
 * tests use it to compare work ids before and after.
 */
package com.valletra.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.valletra.app.notification.AppNotifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Reads the pending work of both daily slots, by unique name. */
internal fun slotWorks(app: Application): Map<String, List<WorkInfo>> =
    listOf("coslm-notify-midday", "coslm-notify-night").associateWith {
        // get() blocks until WorkManager's future returns the work infos for that unique name.
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(it).get()
    }

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun startCreatesChannelSchedulesSlotsAndOpensMainActivity() {
        // Reading the container's api confirms the application built its container during
        // start-up.
        assertNotNull(app.appContainer.api)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(AppNotifications.CHANNEL_ID))
        // Each slot must hold exactly one enqueued work item.
        slotWorks(app).values.forEach { works ->
            assertEquals(1, works.size)
            assertEquals(WorkInfo.State.ENQUEUED, works[0].state)
            // The initial delay must be positive and at most 86,400,000 ms, which is 24 hours, so
            // the next run falls within the coming day.
            assertTrue(works[0].initialDelayMillis in 1..24 * 3600_000L)
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(R.style.Theme_Coslm, activity.themeResId)
        // Without a granted permission, the activity requests POST_NOTIFICATIONS during setup.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
    }

    @Test
    fun mainActivityAsksNothingOnceNotificationsAreAllowed() {
        // Once the permission is granted before the activity starts, no request is recorded.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun bootBroadcastReplacesBothSlots() {
        // single() also asserts that each slot holds exactly one work item before the broadcast.
        val before = slotWorks(app).mapValues { (_, works) -> works.single().id }
        // setPackage makes the broadcast explicit and aims it at this app's own receiver.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // The broadcast is delivered on the main looper, which only runs when idled.
        shadowOf(Looper.getMainLooper()).idle()
        slotWorks(app).forEach { (name, works) ->
            assertEquals(1, works.size)
            // A new id in each slot shows the receiver replaced the work rather than leaving the
            // old work in place.
            assertNotEquals(before[name], works[0].id)
        }
    }
}
