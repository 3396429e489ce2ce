/*
 * Sends an SMS without any UI when started with an intent whose data holds the recipient and whose
 * extra text holds the body.
 */
package com.ixtavan.contactor

import android.app.Service
import android.content.Intent
import android.telephony.SmsManager

/**
 * Sends the text of an incoming intent directly as an SMS to the number in its data URI.
 */
class HeadlessSmsSendService : Service() {
    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // For smsto:555?body=x this yields 555.
        val to = intent?.data?.schemeSpecificPart?.substringBefore('?')
        val text = intent?.getStringExtra(Intent.EXTRA_TEXT)
        if (!to.isNullOrBlank()) {
            // Send failures are ignored, and missing text is sent as empty.
            runCatching { SmsScheduler.sendText(SmsManager.getDefault(), to, text.orEmpty(), null) }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
