package com.ixtavan.contactor

import android.app.Activity
import android.app.role.RoleManager
import android.provider.CallLog
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StatsSettingsTest : Phone() {
    private val now = System.currentTimeMillis()
    private val longAgo = now - 100L * 24 * 3600 * 1000

    private fun call(number: String, name: String, type: Int, date: Long, seconds: Long) =
        Repo.saveCall(app, CallEntry(number = number, name = name, type = type, date = date, duration = seconds)).getOrThrow()

    private fun sms(address: String, type: Int, date: Long) =
        Repo.saveSms(app, SmsEntry(address = address, body = "x", type = type, date = date)).getOrThrow()

    @Test fun statsOfAnEmptyLog() {
        start()
        tap("Stats")
        waitFor("Most contacted: none")
        assertTrue(shown("Most messaged: none"))
        assertTrue(shown("Calls: 0 in (0 min), 0 out (0 min)"))
    }

    @Test fun statsOverTodayAndEarlier() {
        makeDefaultSmsApp()
        call("555-0101", "Alice", CallLog.Calls.INCOMING_TYPE, now, 90)
        call("555-0202", "Bob", CallLog.Calls.OUTGOING_TYPE, now, 30)
        call("555 0101", "", CallLog.Calls.OUTGOING_TYPE, longAgo, 600)
        sms("5550202", Telephony.Sms.MESSAGE_TYPE_INBOX, now)
        sms("555-0202", Telephony.Sms.MESSAGE_TYPE_SENT, now)
        sms("555-0202", Telephony.Sms.MESSAGE_TYPE_SENT, longAgo)
        start()
        tap("Stats")
        waitFor("Most contacted: Bob (1 calls, 3 messages)")
        assertTrue(shown("Most called: Alice (2 calls, 0 messages)"))
        assertTrue(shown("Most messaged: Bob (1 calls, 3 messages)"))
        // Today, this week and this month hold the same entries; the one of long ago is in none.
        assertEquals(3, compose.onAllNodes(hasText("Calls: 1 in (2 min), 1 out (1 min)")).fetchSemanticsNodes().size)
        assertEquals(3, compose.onAllNodes(hasText("Messages: 1 in, 1 out")).fetchSemanticsNodes().size)
    }

    @Test fun accountFilterNarrowsTheT9List() {
        contact("Alice", "555-0101", account = "home")
        contact("Bob", "555-0202", account = "work")
        start()
        tap("Settings")
        tap("work")
        assertEquals("work", Settings.selectedAccount(app))
        tap("Calls")
        tap("Add")
        type("Number", "2")
        assertTrue(shown("Bob 555-0202"))
        assertFalse(shown("Alice 555-0101"))
    }

    @Test fun deliveryReportsOnAndOff() {
        start()
        tap("Settings")
        tap("Delivery reports")
        assertTrue(Settings.deliveryEnabled(app))
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        fun sendNow() {
            tap("Messages")
            tap("New message")
            type("Address", "555-0404")
            type("Body", "Hi")
            tap("Send now")
            waitUntil { sms.lastSentTextMessageParams != null }
        }
        sendNow()
        assertNotNull(sms.lastSentTextMessageParams.deliveryIntent)
        sms.clearLastSentTextMessageParams()
        tap("Settings")
        tap("Delivery reports")
        assertFalse(Settings.deliveryEnabled(app))
        sendNow()
        assertNull(sms.lastSentTextMessageParams.deliveryIntent)
    }

    @Test fun editModeHidesAndShowsTheRowButtons() {
        call("555-0101", "Alice", CallLog.Calls.INCOMING_TYPE, now, 5)
        start()
        waitFor("Alice")
        assertTrue(hasRowButtons("Alice"))
        tap("Settings")
        tap("Edit mode")
        assertFalse(Settings.editMode(app))
        tap("Calls")
        waitFor("Alice")
        assertFalse(hasRowButtons("Alice"))
        tap("Alice")
        assertFalse(shown("Save"))
        tap("Settings")
        tap("Edit mode")
        tap("Calls")
        assertTrue(hasRowButtons("Alice"))
        tap("Alice")
        assertTrue(shown("Save"))
    }

    @Test fun defaultSmsButtonAsksForTheRole() {
        val scenario = start()
        @Suppress("DEPRECATION")
        scenario.onActivity { shadowOf(it.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_SMS) }
        tap("Settings")
        assertTrue(shown("Contactor is not the default SMS app"))
        tap("Set as default SMS app")
        scenario.onActivity {
            val asked = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(RoleManager.ACTION_REQUEST_ROLE, asked.action)
            makeDefaultSmsApp()
            shadowOf(it).receiveResult(asked, Activity.RESULT_OK, null)
        }
        waitFor("Contactor is the default SMS app")
    }
}
