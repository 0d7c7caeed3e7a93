/*
 * Re-queues the daily digest work on every broadcast it receives, without inspecting the intent.
 */
package com.valletra.app.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        DailyNotificationScheduler.schedule(context)
    }
}
