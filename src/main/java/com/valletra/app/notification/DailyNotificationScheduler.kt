package com.valletra.app.notification

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.time.Duration
import java.time.LocalDateTime

object DailyNotificationScheduler {
    /**
     * Keys name the unique work. Each pair is a local (hour, minute): 12:20 and 21:30.
     */
    private val slots = listOf(
        "midday" to (12 to 20),
        "night" to (21 to 30)
    )

    /**
     * [runningTags] are the tags of the digest run that calls this, if any.
     */
    fun schedule(context: Context, runningTags: Set<String> = emptySet()) {
        slots.forEach { (key, time) ->
            val name = "coslm-notify-$key"
            val delay = delayUntil(time.first, time.second)
            val request = OneTimeWorkRequest.Builder(NotificationDigestWorker::class.java)
                .setInitialDelay(delay)
                .addTag(name)
                .build()

            // REPLACE resets a slot's pending request instead of queueing a second one. The slot of
            // the calling run gets its next request appended, as REPLACE would cancel that run.
            WorkManager.getInstance(context).enqueueUniqueWork(
                name,
                if (name in runningTags) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.REPLACE,
                request
            )
        }
    }

    /**
     * At 22:00, 21:30 today has passed, so the delay is 23h30m, until tomorrow. An exact match
     * also rolls to tomorrow.
     */
    private fun delayUntil(hour: Int, minute: Int): Duration {
        val now = LocalDateTime.now()
        val target = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
        val next = if (target.isAfter(now)) target else target.plusDays(1)
        return Duration.between(now, next)
    }
}
