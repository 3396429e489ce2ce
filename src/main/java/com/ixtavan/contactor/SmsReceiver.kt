/*
 * Handles an incoming SMS broadcast. It rebuilds the full text from the delivered parts and saves
 * it to Repo as an unread inbox entry. It then posts a high-importance notification that opens
 * MainActivity. Saving and posting are independent, so a storage failure still produces the
 * notification.
 */
package com.ixtavan.contactor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Telephony

import androidx.core.app.NotificationCompat

/**
 * Handles incoming SMS (SMS_DELIVER): stores the message and posts a notification.
 */
class SmsReceiver : BroadcastReceiver() {
    companion object {
        const val CHANNEL = "incoming_sms"
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // Only SMS_DELIVER, the broadcast sent to the default SMS app, is handled; other actions
        // are ignored.
        if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        val first = messages.firstOrNull() ?: return
        val address = first.originatingAddress ?: return
        // A long message arrives as several parts, which are joined in order with no separator; a
        // part with a null body adds nothing. Sender and time come from the first part.
        val body = messages.joinToString("") { it.messageBody ?: "" }
        val date = messages.firstOrNull()?.timestampMillis ?: System.currentTimeMillis()

        // Persist to our own store.
        runCatching {
            Repo.saveSms(ctx, SmsEntry(address = address, body = body, type = Telephony.Sms.MESSAGE_TYPE_INBOX, date = date, read = false))
        }

        notify(ctx, address, body)
    }

    private fun notify(ctx: Context, from: String, body: String) {
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again does not duplicate it; HIGH importance lets the
            // message show as a heads-up.
            mgr.createNotificationChannel(NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_HIGH))
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every incoming-message notification share
        // one PendingIntent; FLAG_IMMUTABLE is required from API 31.
        val open = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(from)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        // Keyed by the sender's hash, so a newer message from the same address replaces the
        // earlier notification.
        runCatching { mgr.notify(from.hashCode(), n) }
    }
}
