package com.ixtavan.contactor

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class EntryPointsTest : Phone() {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val smsManager get() = shadowOf(app.getSystemService(SmsManager::class.java))

    private fun deliver(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Schedules [body] to 555-0909 a minute ahead and fires its alarm. */
    private fun scheduleAndFire(body: String) {
        SmsScheduler.schedule(app, "555-0909", body, System.currentTimeMillis() + 60_000)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A GSM SMS-DELIVER PDU from a national number, UCS-2 text, as part (seq of total) when given. */
    private fun pdu(from: String, text: String, seq: Int = 0, total: Int = 0) = ByteArrayOutputStream().apply {
        write(0)                                              // no service centre address
        write(if (total > 0) 0x44 else 0x04)                  // SMS-DELIVER, with a user data header for parts
        write(from.length); write(0x81)
        from.padEnd(from.length + from.length % 2, 'F').chunked(2).forEach { write(it[1].digitToInt(16) shl 4 or it[0].digitToInt(16)) }
        write(0); write(0x08)                                 // protocol id, UCS-2
        write(byteArrayOf(0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00))  // 2026-12-16 12:34:56 UTC
        val header = if (total > 0) byteArrayOf(5, 0, 3, 7, total.toByte(), seq.toByte()) else byteArrayOf()
        val body = text.toByteArray(Charsets.UTF_16BE)
        write(header.size + body.size); write(header); write(body)
    }.toByteArray()

    private fun smsDeliver(vararg pdus: ByteArray) =
        Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).putExtra("pdus", arrayOf<Any>(*pdus)).putExtra("format", "3gpp")

    @Test fun incomingSmsInTwoPartsIsSavedUnreadAndNotified() {
        makeDefaultSmsApp()
        deliver(smsDeliver(pdu("5550707", "Hello, ", 1, 2), pdu("5550707", "world", 2, 2)))
        val saved = Repo.loadSms(app).single()
        assertEquals(SmsEntry(saved.id, "5550707", "Hello, world", Telephony.Sms.MESSAGE_TYPE_INBOX, saved.date, false), saved)
        val n = notifications.single()
        assertEquals("5550707", shadowOf(n).contentTitle)
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)

        deliver(Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message"))
        assertEquals(1, Repo.loadSms(app).size)
        assertEquals(1, notifications.size)
    }

    @Test fun deliveryReportIsNotifiedOnlyWhileReportsAreOn() {
        Settings.setDeliveryEnabled(app, true)
        SmsScheduler.sendNow(app, "555-0808", "Ping")
        val report = smsManager.lastSentTextMessageParams.deliveryIntent
        report.send(app, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Message delivered", shadowOf(notifications.single()).contentTitle)

        Settings.setDeliveryEnabled(app, false)
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        report.send(app, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.isEmpty())
    }

    @Test fun scheduledAlarmSendsAndRecordsTheMessage() {
        makeDefaultSmsApp()
        scheduleAndFire("Later")
        assertTrue(SmsScheduler.all(app).isEmpty())
        assertEquals("555-0909" to "Later", smsManager.lastSentTextMessageParams.let { it.destinationAddress to it.text })
        assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT, Repo.loadSms(app).single().type)
        assertTrue(notifications.isEmpty())
    }

    @Test fun scheduledSendThatFailsIsNotified() {
        makeDefaultSmsApp()
        scheduleAndFire("")
        assertTrue(SmsScheduler.all(app).isEmpty())
        assertEquals("Scheduled message failed", shadowOf(notifications.single()).contentTitle)
        assertEquals(Telephony.Sms.MESSAGE_TYPE_FAILED, Repo.loadSms(app).single().type)
    }

    @Test fun longMessagesGoOutInParts() {
        makeDefaultSmsApp()
        val long = "Running late, ".repeat(15)
        fun sentParts() = smsManager.lastSentMultipartTextMessageParams.let { it.destinationAddress to it.parts.joinToString("") }
        assertTrue(SmsScheduler.sendNow(app, "555-0808", long))
        assertEquals("555-0808" to long, sentParts())
        scheduleAndFire(long)
        assertEquals("555-0909" to long, sentParts())
        assertEquals(listOf(Telephony.Sms.MESSAGE_TYPE_SENT, Telephony.Sms.MESSAGE_TYPE_SENT), Repo.loadSms(app).map { it.type })
    }

    @Test fun bootRearmsEveryPendingMessage() {
        val first = SmsScheduler.schedule(app, "555-1000", "One", System.currentTimeMillis() + 60_000)
        val second = SmsScheduler.schedule(app, "555-1001", "Two", System.currentTimeMillis() + 120_000)
        // A reboot drops every alarm.
        val am = app.getSystemService(AlarmManager::class.java)!!
        @Suppress("DEPRECATION") alarms.scheduledAlarms.forEach { am.cancel(it.operation!!) }
        assertTrue(alarms.scheduledAlarms.isEmpty())
        deliver(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(listOf(first.at, second.at), alarms.scheduledAlarms.map { it.triggerAtMs }.sorted())
    }

    @Test fun quickReplySendsTheTextToTheNumber() {
        fun respond(data: String) = Robolectric.buildService(HeadlessSmsSendService::class.java,
            Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse(data)).putExtra(Intent.EXTRA_TEXT, "Busy now")).create().startCommand(0, 1)
        @Suppress("DEPRECATION") val sms = shadowOf(SmsManager.getDefault())
        respond("smsto:")
        assertNull(sms.lastSentTextMessageParams)
        respond("smsto:555-1111")
        assertEquals("555-1111" to "Busy now", sms.lastSentTextMessageParams.let { it.destinationAddress to it.text })
    }
}
