package com.ixtavan.contactor

import android.app.AlarmManager
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MessagesTest : Phone() {
    private fun sms(address: String, body: String, date: Long) =
        Repo.saveSms(app, SmsEntry(address = address, body = body, date = date)).getOrThrow()

    private fun openMessages() {
        start()
        tap("Messages")
    }

    @Test fun listsMessages() {
        makeDefaultSmsApp()
        sms("555-0101", "Hello there", 1_000_000)
        sms("555-0202", "Second", 2_000_000)
        openMessages()
        waitFor("Hello there")
        assertTrue(shown("Received · ${fmtDate(1_000_000)}"))
        assertTrue(shown("555-0202"))
    }

    @Test fun addsThenEditsAMessageAsTheDefaultApp() {
        makeDefaultSmsApp()
        openMessages()
        assertTrue(!shown("not the default SMS app"))
        tap("Add")
        type("Address", "555-0303")
        type("Body", "Draft one")
        tap("Sent")
        type("Date", "2026-01-02 03:04")
        tap("Read")
        tap("Save")
        waitForToast("Message saved")
        waitFor("Draft one")
        val saved = Repo.loadSms(app).single()
        assertEquals(SmsEntry(saved.id, "555-0303", "Draft one", Telephony.Sms.MESSAGE_TYPE_SENT, parseDate("2026-01-02 03:04")!!, true), saved)

        rowButton("Draft one", 0).performClick()
        type("Body", "Draft two")
        tap("Save")
        waitFor("Draft two")
        assertEquals(saved.copy(body = "Draft two"), Repo.loadSms(app).single())
    }

    @Test fun refusesToSaveWhileNotTheDefaultApp() {
        openMessages()
        assertTrue(shown("Contactor is not the default SMS app"))
        tap("Add")
        type("Address", "555-0303")
        tap("Save")
        waitForToast("Set Contactor as your default SMS app first")
        assertTrue(Repo.loadSms(app).isEmpty())
    }

    @Test fun deletesOneMessageThenClearsAll() {
        makeDefaultSmsApp()
        sms("555-0101", "First", 1_000_000)
        sms("555-0202", "Second", 2_000_000)
        openMessages()
        waitFor("First")
        rowButton("First", 1).performClick()
        waitForToast("Deleted")
        waitUntil { !shown("First") }
        tap("Clear")
        waitForToast("Messages cleared (1 entries)")
        waitUntil { !shown("Second") }
    }

    @Test fun sendsNowAndListsTheSentCopy() {
        makeDefaultSmsApp()
        openMessages()
        tap("New message")
        type("Address", "555-0404")
        type("Body", "On my way")
        tap("Send now")
        waitForToast("Message sent")
        val sent = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        assertEquals("555-0404" to "On my way", sent.destinationAddress to sent.text)
        waitFor("On my way")
        assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT, Repo.loadSms(app).single().type)
    }

    @Test fun schedulesTwoAndCancelsOne() {
        openMessages()
        for (body in listOf("Early", "Late")) {
            tap("New message")
            type("Address", "555-0505")
            type("Body", body)
            type("Send at", if (body == "Early") "2030-01-01 08:00" else "2030-01-01 09:00")
            tap("Schedule")
            waitForToast("Message scheduled")
        }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertEquals(listOf(parseDate("2030-01-01 08:00"), parseDate("2030-01-01 09:00")), alarms.scheduledAlarms.map { it.triggerAtMs }.sorted())
        tap("Scheduled")
        waitFor("Late")
        assertTrue(shown(fmtDate(parseDate("2030-01-01 08:00")!!)))
        compose.onAllNodesWithText("Cancel")[0].performClick()
        waitForToast("Schedule removed")
        waitUntil { !shown("Early") }
        assertEquals(listOf("Late"), SmsScheduler.all(app).map { it.body })
        assertEquals(listOf(parseDate("2030-01-01 09:00")), alarms.scheduledAlarms.map { it.triggerAtMs })
    }

    @Test fun refusesToScheduleWithoutAnAddress() {
        openMessages()
        tap("New message")
        type("Body", "Nobody")
        tap("Schedule")
        waitForToast("Address is required")
        assertTrue(SmsScheduler.all(app).isEmpty())
    }
}
