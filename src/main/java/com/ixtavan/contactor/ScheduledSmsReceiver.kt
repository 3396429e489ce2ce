/*
 * Sends one scheduled SMS when its broadcast arrives. The id in the intent selects an item from
 * SmsScheduler, and the item is removed from the schedule before anything else. The text then goes
 * out through SmsManager and a copy is written to Repo. A failure notification is posted only if
 * sending threw.
 */
package com.ixtavan.contactor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsManager

import androidx.core.app.NotificationCompat

class ScheduledSmsReceiver : BroadcastReceiver() {
    companion object {
        const val CHANNEL = "scheduled_sms"
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        val id = intent.getLongExtra(SmsScheduler.ID_EXTRA, -1L)
        // A missing extra reads as -1, so a broadcast without an id does nothing, and so does an
        // id that is no longer scheduled.
        if (id < 0) return
        val item = SmsScheduler.all(ctx).firstOrNull { it.id == id } ?: return

        // Removing before sending means a second broadcast with the same id finds nothing and
        // returns, so the message goes out at most once; the item is gone even if sending then
        // fails.
        SmsScheduler.remove(ctx, id)

        val sent = send(ctx, item.address, item.body)

        // Record in the in-app transcript (best effort).
        runCatching {
            // Stored as MESSAGE_TYPE_SENT, or MESSAGE_TYPE_FAILED when send returned false; an
            // exception from Repo is swallowed so the failure check below still runs.
            val type = if (sent) Telephony.Sms.MESSAGE_TYPE_SENT else Telephony.Sms.MESSAGE_TYPE_FAILED
            Repo.saveSms(
                ctx,
                SmsEntry(null, item.address, item.body, type, System.currentTimeMillis(), true)
            )
        }

        if (!sent) notifyFailure(ctx, item.address)
    }

    /**
     * Success only means the send did not throw; no sent PendingIntent is passed, so a
     * later radio failure is not reported here. The delivery PendingIntent is attached only when
     * SmsScheduler.deliveryEnabled is true.
     */
    private fun send(ctx: Context, address: String, body: String): Boolean = runCatching {
        val mgr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ctx.getSystemService(SmsManager::class.java) else @Suppress("DEPRECATION") SmsManager.getDefault()
        val pi = if (SmsScheduler.deliveryEnabled(ctx)) SmsScheduler.deliveryPendingIntent(ctx, address) else null
        SmsScheduler.sendText(mgr, address, body, pi)
    }.isSuccess

    private fun notifyFailure(ctx: Context, address: String) {
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mgr.createNotificationChannel(NotificationChannel(CHANNEL, "Scheduled messages", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Scheduled message failed")
            .setContentText("Could not send to $address")
            .setAutoCancel(true)
            .build()
        // The id is address.hashCode(), so repeated failures for one recipient replace each other
        // instead of stacking.
        runCatching { mgr.notify(address.hashCode(), n) }
    }
}
