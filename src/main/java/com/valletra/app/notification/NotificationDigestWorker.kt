/*
 * Runs each scheduled digest check: it queues the next midday and night runs, fetches the latest
 * digest, drops items already announced and posts one notification for the rest. Announced items
 * are stored in the repository's prefs as type-id keys, which links the filtering step to the
 * recording step at the end.
 */
package com.valletra.app.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.valletra.app.MainActivity
import com.valletra.app.R
import com.valletra.app.appContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NotificationDigestWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Rescheduling comes first, so every exit below, including retry, leaves the next runs
        // queued. Passing tags keeps REPLACE from cancelling this run's own slot.
        DailyNotificationScheduler.schedule(applicationContext, tags)

        // On Android 13+ without notification permission, the run succeeds without fetching, so
        // nothing is marked as announced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(applicationContext, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return@withContext Result.success()
        }

        val repository = applicationContext.appContainer.repository
        // Any fetch failure becomes null, which asks WorkManager to retry later.
        val digest = runCatching { repository.getNotificationDigest(6) }.getOrNull()
            ?: return@withContext Result.retry()

        if (digest.items.isEmpty()) {
            return@withContext Result.success()
        }

        val notifiedIds = repository.prefs.readNotifiedIds()
        // Example: if the stored keys hold a-5 and the items have type a with ids 5 and 7, only id
        // 7 stays.
        val freshItems = digest.items.filterNot { notifiedIds.contains("${it.type}-${it.id}") }
        if (freshItems.isEmpty()) {
            return@withContext Result.success()
        }

        val first = freshItems.first()
        val openIntent = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            1001,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val contentText = if (freshItems.size == 1) {
            "${first.source} \u00b7 ${first.title}"
        } else {
            "\u672c\u6b21\u6709 ${freshItems.size} \u6761\u65b0\u5185\u5bb9\uff0c\u5934\u6761\uff1a${first.title}"
        }

        val notification = NotificationCompat.Builder(applicationContext, AppNotifications.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("cos\u8054\u76df \u6700\u65b0\u66f4\u65b0")
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // A fixed id replaces any earlier digest notification instead of stacking a new one.
        NotificationManagerCompat.from(applicationContext).notify(2001, notification)
        // Keys are saved only after notify, so a run that exits early offers its items again next
        // time.
        repository.prefs.appendNotifiedIds(freshItems.map { "${it.type}-${it.id}" })
        Result.success()
    }
}
