/*
 * Stand-ins for the phone's own content providers, which Robolectric does not have: the call log
 * (content://call_log/calls), the SMS store (content://sms) and the contacts provider
 * (content://com.android.contacts: contacts, data/phones and raw_contacts). Each keeps its rows in
 * an in-memory SQLite database with only the columns that Repo and Contacts use, and answers any
 * selection and sort order that SQLite does; a trailing row id in a URI narrows to that row.
 * registerPhoneProviders registers all three, empty; the start and the tests call it.
 */
package com.ixtavan.contactor.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Telephony
import org.robolectric.Robolectric

/** Rows of [tables] (a URI path to the FROM clause whose first word is the table written to). */
abstract class TableProvider(private val tables: Map<String, String>, private vararg val schema: String) : ContentProvider() {
    private val db by lazy { SQLiteDatabase.create(null).apply { schema.forEach { execSQL(it) } } }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null

    private class Target(val from: String, val selection: String?, val args: Array<String>?) {
        val table get() = from.substringBefore(' ')
    }

    private fun target(uri: Uri, selection: String? = null, args: Array<String>? = null): Target {
        val id = uri.lastPathSegment?.toLongOrNull()
        val path = (if (id == null) uri.pathSegments else uri.pathSegments.dropLast(1)).joinToString("/")
        val from = tables[path] ?: throw IllegalArgumentException("Unknown URI $uri")
        if (id == null) return Target(from, selection, args)
        return Target(from, listOfNotNull("_id = ?", selection).joinToString(" AND ") { "($it)" }, arrayOf(id.toString()) + args.orEmpty())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        target(uri, selection, selectionArgs).run { db.query(from, projection, this.selection, args, null, null, sortOrder) }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(target(uri).table, null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        target(uri, selection, selectionArgs).run { db.update(table, values, this.selection, args) }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        target(uri, selection, selectionArgs).run { db.delete(table, this.selection, args) }
}

class CallLogProvider : TableProvider(
    mapOf("calls" to "calls"),
    "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, type INTEGER, " +
        "date INTEGER, duration INTEGER, new INTEGER, presentation INTEGER)",
)

class SmsProvider : TableProvider(
    mapOf("" to "sms"),
    "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, body TEXT, " +
        "type INTEGER, date INTEGER, read INTEGER, seen INTEGER, sub_id INTEGER)",
)

/** A phone row (data/phones) takes its display_name from its contact, as the real data view does. */
class ContactsProvider : TableProvider(
    mapOf(
        "contacts" to "contacts",
        "raw_contacts" to "raw_contacts",
        "data/phones" to "phones JOIN contacts ON contacts._id = phones.contact_id",
    ),
    "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)",
    "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT)",
    "CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT)",
)

fun registerPhoneProviders() {
    Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
    Robolectric.setupContentProvider(SmsProvider::class.java, Telephony.Sms.CONTENT_URI.authority)
    Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
}
