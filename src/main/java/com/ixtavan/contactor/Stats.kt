/*
 * summarize walks both lists twice: once to merge entries per contact into one shared map and pick
 * the top contacts, then again for each period to count incoming and outgoing calls and messages
 * since a local-midnight cutoff. Everything is returned together as one Summary.
 */
package com.ixtavan.contactor

import android.provider.CallLog
import android.provider.Telephony
import java.util.Calendar
import java.util.Locale

/**
 * Builds insights from raw call-log and SMS data: the most contacted, most called
 * and most messaged contacts, and call/message usage for today, this week and
 * this month.
 *
 * Contacts are keyed by the digits of their number (falling back to the
 * lower-cased address), so the same person saved under two different numbers
 * is counted twice.
 */
object Stats {

    data class ContactStat(
        val name: String,
        val number: String,
        val calls: Int,
        val sms: Int
    ) {
        val total: Int get() = calls + sms
        val label: String get() = if (name.isNotBlank()) name else number
    }

    data class Usage(
        val incomingCalls: Int = 0,
        val outgoingCalls: Int = 0,
        val incomingSeconds: Long = 0,
        val outgoingSeconds: Long = 0,
        val incomingSms: Int = 0,
        val outgoingSms: Int = 0
    ) {
        /**
         * Rounds to the nearest minute, so 89 seconds gives 1 and 90 seconds gives 2.
         */
        val incomingMinutes: Long get() = Math.round(incomingSeconds / 60.0)
        val outgoingMinutes: Long get() = Math.round(outgoingSeconds / 60.0)
    }

    data class Summary(
        val mostContacted: ContactStat?,
        val mostCalled: ContactStat?,
        val mostMessaged: ContactStat?,
        val today: Usage,
        val week: Usage,
        val month: Usage
    )

    fun summarize(calls: List<CallEntry>, sms: List<SmsEntry>): Summary {
        class Acc(var name: String, var number: String) {
            var calls: Int = 0
            var sms: Int = 0
        }
        /**
         * LinkedHashMap keeps first-seen order, calls before messages, so on a tie maxByOrNull
         * returns the contact seen earliest.
         */
        val acc = LinkedHashMap<String, Acc>()

        fun keyOf(number: String): String {
            val digits = number.filter { it.isDigit() }
            // A number such as "+1 (234) 56" keys as "123456"; an address with no digits, like a
            // sender name, keys by its lower-cased text.
            return digits.ifBlank { number.lowercase(Locale.ROOT) }
        }

        for (c in calls) {
            // The first entry fixes the name and number; later entries only fill in blanks, so a
            // differently formatted number stays as first seen.
            val a = acc.getOrPut(keyOf(c.number)) { Acc(c.name, c.number) }
            a.calls++
            if (a.name.isBlank() && c.name.isNotBlank()) a.name = c.name
            if (a.number.isBlank() && c.number.isNotBlank()) a.number = c.number
        }
        for (m in sms) {
            // Messages carry no name, so a contact known only from SMS keeps a blank name, and its
            // label falls back to the number.
            val a = acc.getOrPut(keyOf(m.address)) { Acc("", m.address) }
            a.sms++
            if (a.number.isBlank() && m.address.isNotBlank()) a.number = m.address
        }

        val all = acc.values.map { ContactStat(it.name, it.number, it.calls, it.sms) }
        /**
         * The filters make each result null when no contact has a positive count, as with empty
         * input.
         */
        val mostContacted = all.filter { it.total > 0 }.maxByOrNull { it.total }
        val mostCalled = all.filter { it.calls > 0 }.maxByOrNull { it.calls }
        val mostMessaged = all.filter { it.sms > 0 }.maxByOrNull { it.sms }

        fun usage(since: Long): Usage {
            var ic = 0; var oc = 0; var isec = 0L; var osec = 0L
            for (c in calls) {
                // Entries exactly at the cutoff count; other call and message types fall through
                // the when and are ignored.
                if (c.date < since) continue
                when (c.type) {
                    CallLog.Calls.INCOMING_TYPE -> { ic++; isec += c.duration }
                    CallLog.Calls.OUTGOING_TYPE -> { oc++; osec += c.duration }
                }
            }
            var iMsg = 0; var oMsg = 0
            for (m in sms) {
                if (m.date < since) continue
                when (m.type) {
                    Telephony.Sms.MESSAGE_TYPE_INBOX -> iMsg++
                    Telephony.Sms.MESSAGE_TYPE_SENT -> oMsg++
                }
            }
            return Usage(ic, oc, isec, osec, iMsg, oMsg)
        }

        /**
         * Calendar.getInstance uses the default time zone and locale, so every cutoff is local
         * midnight.
         */
        fun midnight(): Calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val startOfDay = midnight().timeInMillis
        /**
         * Moves to the locale's first day of the current week, so with Monday first, a Wednesday
         * maps to that Monday's midnight.
         */
        val startOfWeek = midnight().apply { set(Calendar.DAY_OF_WEEK, firstDayOfWeek) }.timeInMillis
        val startOfMonth = midnight().apply { set(Calendar.DAY_OF_MONTH, 1) }.timeInMillis

        return Summary(
            mostContacted = mostContacted,
            mostCalled = mostCalled,
            mostMessaged = mostMessaged,
            today = usage(startOfDay),
            week = usage(startOfWeek),
            month = usage(startOfMonth)
        )
    }
}
