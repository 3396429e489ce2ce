/*
 * Reads the system contacts provider for a contact picker and a digit-based search. lookup turns
 * one picked contact URI into a name and first phone number using two queries. all lists every
 * phone row sorted by name, optionally limited to contact IDs gathered from raw contacts of the
 * selected account, then drops repeated numbers. The T9 helpers let matches filter contacts by
 * typed digits against either the number or the spelled-out name. Every provider call is wrapped
 * so that a failure yields null or an empty result instead of throwing.
 */
package com.ixtavan.contactor

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract

/**
 * Looks up contact info via the ContactsContract provider.
 */
object Contacts {

    /** Resolve a contact URI to name + first phone. */
    fun lookup(c: Context, uri: Uri): PickedContact? = runCatching {
        val cur = c.contentResolver.query(
            uri, arrayOf(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID),
            null, null, null,
        )
        cur?.use {
            // This return exits lookup itself, so an empty cursor gives null; a null cursor also
            // ends as null.
            if (!it.moveToFirst()) return null
            val name = it.getString(0).orEmpty()
            val idText = it.getString(1)
            // A missing or non-numeric ID falls back to 0.
            val id = idText?.toLongOrNull() ?: 0L
            var number = ""
            val nc = c.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?", arrayOf(idText), null,
            )
            // Only the first phone row returned is kept, and the query sets no sort order.
            nc?.use { x -> if (x.moveToFirst()) number = x.getString(0).orEmpty() }
            // A contact with neither a name nor a number counts as not found.
            if (name.isBlank() && number.isBlank()) null else PickedContact(name, number, id)
        }
    }.getOrNull()

    /** All contacts with a phone number. If an account is selected, returns only that
     *  account's contacts (matched by raw-contact account_name); otherwise all. */
    fun all(c: Context): List<PickedContact> = runCatching {
        val account = Settings.selectedAccount(c)
        // Null means no filter; an empty set, from no matching account or a failed query, filters
        // out every contact.
        val allowed = if (account.isNotBlank()) accountContactIds(c, account) else null
        val out = mutableListOf<PickedContact>()
        val cur = c.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER),
            null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC",
        )
        cur?.use {
            val idCol = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            val nameCol = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val numCol = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (it.moveToNext()) {
                // Missing columns default to 0 or an empty string, and rows with blank numbers are
                // skipped below.
                val id = if (idCol >= 0) it.getLong(idCol) else 0L
                if (allowed != null && id !in allowed) continue
                val nm = if (nameCol >= 0) it.getString(nameCol).orEmpty() else ""
                val num = if (numCol >= 0) it.getString(numCol).orEmpty() else ""
                if (num.isNotBlank()) out += PickedContact(nm, num, id)
            }
        }
        // Keeps the first row for each exact number string, which after the name sort is the
        // alphabetically first contact; equal numbers written in different formats both stay.
        out.distinctBy { it.number }
    }.getOrElse { emptyList() }

    /** Contact IDs belonging to [account] (name matched against ContactsContract.RawContacts). */
    private fun accountContactIds(c: Context, account: String): Set<Long> = runCatching {
        val ids = mutableSetOf<Long>()
        val cur = c.contentResolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.ACCOUNT_NAME),
            "${ContactsContract.RawContacts.ACCOUNT_NAME} = ?", arrayOf(account), null,
        )
        cur?.use {
            val col = it.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID)
            // Collecting into a set means a contact with several raw contacts in the account is
            // added once.
            while (it.moveToNext()) if (col >= 0) ids += it.getLong(col)
        }
        ids
    }.getOrElse { emptySet() }

    /** Distinct non-blank account names of the raw contacts. */
    fun accounts(c: Context): List<String> = runCatching {
        val names = mutableSetOf<String>()
        val cur = c.contentResolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts.ACCOUNT_NAME), null, null, null,
        )
        cur?.use {
            val col = it.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME)
            while (it.moveToNext()) { val s = if (col >= 0) it.getString(col).orEmpty() else ""
                if (s.isNotBlank()) names += s }
        }
        names.toList()
    }.getOrElse { emptyList() }

    /** T9 digit for each A–Z letter; null for other chars. */
    private fun t9(ch: Char): Char? = when (ch.uppercaseChar()) {
        'A', 'B', 'C' -> '2'
        'D', 'E', 'F' -> '3'
        'G', 'H', 'I' -> '4'
        'J', 'K', 'L' -> '5'
        'M', 'N', 'O' -> '6'
        'P', 'Q', 'R', 'S' -> '7'
        'T', 'U', 'V' -> '8'
        'W', 'X', 'Y', 'Z' -> '9'
        else -> null
    }

    /** Name → digit string. Letters map; digits kept; other symbols dropped. */
    fun t9Of(name: String): String =
        name.mapNotNull { t9(it) ?: if (it.isDigit()) it else null }.joinToString("")

    /** T9 match: digits match the number's digits OR the name's T9 digit string. Blank matches all. */
    fun matches(contact: PickedContact, query: String): Boolean {
        val q = query.filter { it.isDigit() }
        // A query with no digits, such as letters only, matches every contact.
        if (q.isBlank()) return true
        val number = contact.number.filter { it.isDigit() }
        // Example: query 26 matches a contact named Ann, whose T9 string is 266, and also any
        // contact whose number digits contain 26.
        return number.contains(q) || t9Of(contact.name).contains(q)
    }
}
