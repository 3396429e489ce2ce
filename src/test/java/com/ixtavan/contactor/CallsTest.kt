package com.ixtavan.contactor

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.provider.CallLog
import android.provider.ContactsContract
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CallsTest : Phone() {
    private fun call(number: String, name: String, date: Long) =
        Repo.saveCall(app, CallEntry(number = number, name = name, type = CallLog.Calls.OUTGOING_TYPE, date = date, duration = 42))

    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun listsTheLogNewestFirst() {
        call("555-0101", "Alice", 1_000_000)
        call("555-0202", "", 2_000_000)
        start()
        waitFor("Alice")
        assertTrue(shown("Outgoing · ${fmtDate(1_000_000)} · 42s"))
        assertTrue(top("555-0202") < top("Alice"))
    }

    @Test fun addsAnEntryThenEditsOne() {
        call("555-0101", "Alice", 1_000_000)
        start()
        tap("Add")
        type("Number", "555-0303")
        type("Name", "Carol")
        tap("Missed")
        type("Date", "2026-01-02 03:04")
        type("Duration (s)", "7")
        tap("Save")
        waitForToast("Call log saved")
        waitFor("Carol")
        val (carol, alice) = Repo.loadCalls(app)
        assertEquals(CallEntry(carol.id, "555-0303", "Carol", CallLog.Calls.MISSED_TYPE, parseDate("2026-01-02 03:04")!!, 7, true), carol)

        tap("Alice")
        type("Name", "Alicia")
        tap("Save")
        waitFor("Alicia")
        // The same row, its time kept to the millisecond though the editor shows minutes.
        assertEquals(listOf(carol, alice.copy(name = "Alicia")), Repo.loadCalls(app))
    }

    @Test fun refusesABlankNumber() {
        start()
        tap("Add")
        tap("Save")
        waitForToast("Number is required")
        assertTrue(Repo.loadCalls(app).isEmpty())
    }

    @Test fun deletesOneEntryThenClearsTheLog() {
        call("555-0101", "Alice", 1_000_000)
        call("555-0202", "Bob", 2_000_000)
        call("555-0303", "Carol", 3_000_000)
        start()
        waitFor("Alice")
        rowButton("Bob", 1).performClick()
        waitForToast("Deleted")
        waitUntil { !shown("Bob") }
        assertEquals(listOf("Carol", "Alice"), Repo.loadCalls(app).map { it.name })
        tap("Clear")
        waitForToast("Call log cleared (2 entries)")
        waitUntil { !shown("Alice") }
    }

    @Test fun picksAContact() {
        val id = contact("Dora", "555-0404")
        start().onActivity { activity ->
            tap("Add")
            tap("Pick")
            val asked = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_PICK, asked.action)
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
                Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)))
        }
        compose.waitForIdle()
        tap("Save")
        waitFor("Dora")
        assertEquals("555-0404", Repo.loadCalls(app).single().number)
    }

    @Test fun findsContactsByT9NameOrNumber() {
        contact("Alice", "555-0101")
        contact("Bob", "555-0202")
        start()
        tap("Add")
        type("Number", "262")          // B-O-B on the keypad
        assertTrue(shown("Bob 555-0202"))
        assertTrue(!shown("Alice 555-0101"))
        type("Number", "0101")
        assertTrue(!shown("Bob 555-0202"))
        tap("Alice 555-0101")
        tap("Save")
        waitFor("Alice")
        assertEquals("Alice" to "555-0101", Repo.loadCalls(app).single().let { it.name to it.number })
    }
}
