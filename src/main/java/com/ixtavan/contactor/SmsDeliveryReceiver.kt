/*
 * Turns a carrier delivery report into a Message delivered notification for the address carried in
 * the intent. It acts only on a RESULT_OK report that has an address extra, and only while
 * Settings.deliveryEnabled is true when the report arrives.
 */
package com.ixtavan.contactor

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

/**
 * Posts a "Delivered" local notification when the carrier confirms delivery (the DELIVERED PendingIntent that SmsScheduler.sendText passes to SmsManager).
 * Only runs when the user has opted in ([Settings.deliveryEnabled]).
 */
class SmsDeliveryReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (resultCode != Activity.RESULT_OK) return
        val address = intent.getStringExtra("address") ?: return
        // Checked again on arrival, so turning the option off after sending suppresses reports for
        // messages already in flight.
        if (!Settings.deliveryEnabled(ctx)) return

        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
        val channel = "sms_delivery"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mgr.createNotificationChannel(NotificationChannel(channel, "SMS delivery", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val n = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Message delivered")
            .setContentText("Delivered to $address")
            .setAutoCancel(true)
            .build()
        // The +1 keeps this id apart from address.hashCode(), which the scheduled-failure notice
        // uses for the same address; Int overflow simply wraps.
        runCatching { mgr.notify(address.hashCode() + 1, n) }
    }
}
