/*
 * Reads and writes the device call log and SMS store through the content resolver, turning cursor
 * rows into CallEntry and SmsEntry values. Every method runs inside runCatching, so loaders return
 * an empty list on any failure, including missing permissions, while writers report errors as a
 * Result instead of throwing. Loaders sort newest first; the capped variants keep the 300 most
 * recent rows and the All variants read everything. SMS saves look up an existing thread for the
 * address first, and saving or bulk-deleting SMS requires the app to be the default SMS handler.
 */
package com.ixtavan.contactor

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.CallLog
import android.provider.Telephony
import android.telephony.SubscriptionManager

// Non-Composable data layer: call log + SMS CRUD via ContentResolver.
object Repo {
    /**
     * Row cap for loadCalls and loadSms; with DATE DESC ordering it keeps the newest entries.
     */
    private const val LIMIT = 300
    private val SMS_URI: Uri = Uri.parse("content://sms")

    /**
     * Delegates to SmsDefault; saveSms and deleteAllSms both gate on this before touching the SMS
     * store.
     */
    fun isDefaultSms(c: Context) = SmsDefault.isDefault(c)

    /**
     * Returns at most LIMIT call-log rows, newest first; a null cursor or any thrown exception
     * yields an empty list, so a permission denial looks the same as an empty log.
     */
    fun loadCalls(c: Context): List<CallEntry> =
        runCatching {
            val cursor =
                c.contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    arrayOf(
                        CallLog.Calls._ID,
                        CallLog.Calls.NUMBER,
                        CallLog.Calls.CACHED_NAME,
                        CallLog.Calls.TYPE,
                        CallLog.Calls.DATE,
                        CallLog.Calls.DURATION,
                        CallLog.Calls.NEW,
                    ),
                    null,
                    null,
                    "${CallLog.Calls.DATE} DESC",
                ) ?: return@runCatching emptyList()
            cursor.use {
                buildList {
                    // moveToNext runs before the size test, so after the 300th add the cursor
                    // advances once more and the loop then exits because size < LIMIT is false.
                    while (it.moveToNext() && size < LIMIT) {
                        add(
                            CallEntry(
                                id = it.getLong(0),
                                number = it.getString(1).orEmpty(),
                                name = it.getString(2).orEmpty(),
                                type = it.getInt(3),
                                date = it.getLong(4),
                                duration = it.getLong(5),
                                isNew = it.getInt(6) == 1,
                            ),
                        )
                    }
                }
            }
        }.getOrElse { emptyList() }

    /**
     * Same query and mapping as loadCalls but without the LIMIT cap, so the list grows with the
     * whole call log.
     */
    fun loadAllCalls(c: Context): List<CallEntry> =
        runCatching {
            val cursor =
                c.contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    arrayOf(
                        CallLog.Calls._ID,
                        CallLog.Calls.NUMBER,
                        CallLog.Calls.CACHED_NAME,
                        CallLog.Calls.TYPE,
                        CallLog.Calls.DATE,
                        CallLog.Calls.DURATION,
                        CallLog.Calls.NEW,
                    ),
                    null,
                    null,
                    "${CallLog.Calls.DATE} DESC",
                ) ?: return@runCatching emptyList()
            cursor.use {
                buildList {
                    while (it.moveToNext()) {
                        add(
                            CallEntry(
                                id = it.getLong(0),
                                number = it.getString(1).orEmpty(),
                                name = it.getString(2).orEmpty(),
                                type = it.getInt(3),
                                date = it.getLong(4),
                                duration = it.getLong(5),
                                isNew = it.getInt(6) == 1,
                            ),
                        )
                    }
                }
            }
        }.getOrElse { emptyList() }

    fun loadSms(c: Context): List<SmsEntry> =
        runCatching {
            val cursor =
                c.contentResolver.query(
                    SMS_URI,
                    arrayOf(
                        Telephony.Sms._ID,
                        Telephony.Sms.ADDRESS,
                        Telephony.Sms.BODY,
                        Telephony.Sms.TYPE,
                        Telephony.Sms.DATE,
                        Telephony.Sms.READ,
                    ),
                    null,
                    null,
                    "${Telephony.Sms.DATE} DESC",
                ) ?: return@runCatching emptyList()
            cursor.use {
                buildList {
                    while (it.moveToNext() && size < LIMIT) {
                        add(
                            SmsEntry(
                                id = it.getLong(0),
                                address = it.getString(1).orEmpty(),
                                body = it.getString(2).orEmpty(),
                                type = it.getInt(3),
                                date = it.getLong(4),
                                read = it.getInt(5) == 1,
                            ),
                        )
                    }
                }
            }
        }.getOrElse { emptyList() }

    /**
     * Uncapped counterpart of loadSms, returning every SMS row.
     */
    fun loadAllSms(c: Context): List<SmsEntry> =
        runCatching {
            val cursor =
                c.contentResolver.query(
                    SMS_URI,
                    arrayOf(
                        Telephony.Sms._ID,
                        Telephony.Sms.ADDRESS,
                        Telephony.Sms.BODY,
                        Telephony.Sms.TYPE,
                        Telephony.Sms.DATE,
                        Telephony.Sms.READ,
                    ),
                    null,
                    null,
                    "${Telephony.Sms.DATE} DESC",
                ) ?: return@runCatching emptyList()
            cursor.use {
                buildList {
                    while (it.moveToNext()) {
                        add(
                            SmsEntry(
                                id = it.getLong(0),
                                address = it.getString(1).orEmpty(),
                                body = it.getString(2).orEmpty(),
                                type = it.getInt(3),
                                date = it.getLong(4),
                                read = it.getInt(5) == 1,
                            ),
                        )
                    }
                }
            }
        }.getOrElse { emptyList() }

    /**
     * Returns the thread id of the first row whose address matches exactly, or null when no row
     * matches, the cursor is null or the query throws. No sort order is given, so when several
     * rows match, any of them may supply the id.
     */
    private fun threadIdFor(
        c: Context,
        address: String,
    ): Long? =
        runCatching {
            val cursor =
                c.contentResolver
                    .query(
                        SMS_URI,
                        arrayOf(Telephony.Sms.THREAD_ID),
                        "${Telephony.Sms.ADDRESS} = ?",
                        arrayOf(address),
                        null,
                    ) ?: return@runCatching null
            cursor.use { if (it.moveToFirst()) it.getLong(0) else null }
        }.getOrNull()

    /**
     * Inserts a new call-log row when e.id is null, otherwise updates the row with that id. A
     * blank number fails with IllegalArgumentException and a null insert result fails with
     * IllegalStateException; both come back as Result.failure rather than being thrown.
     */
    fun saveCall(
        c: Context,
        e: CallEntry,
    ): Result<Unit> =
        runCatching {
            require(e.number.isNotBlank()) { "Number is required" }
            val v =
                ContentValues().apply {
                    put(CallLog.Calls.NUMBER, e.number)
                    // A blank name is stored as SQL NULL instead of an empty string.
                    put(CallLog.Calls.CACHED_NAME, e.name.ifBlank { null })
                    put(CallLog.Calls.TYPE, e.type)
                    put(CallLog.Calls.DATE, e.date)
                    put(CallLog.Calls.DURATION, e.duration)
                    put(CallLog.Calls.NEW, if (e.isNew) 1 else 0)
                    put(CallLog.Calls.NUMBER_PRESENTATION, CallLog.Calls.PRESENTATION_ALLOWED)
                }
            if (e.id == null) {
                c.contentResolver.insert(CallLog.Calls.CONTENT_URI, v)
                    ?: error("Insert failed")
            } else {
                val uri = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, e.id)
                c.contentResolver.update(uri, v, null, null)
            }
            // Discards the Uri or row count from insert or update so both branches give
            // Result<Unit>.
            Unit
        }

    fun deleteCall(
        c: Context,
        id: Long,
    ): Result<Unit> =
        runCatching {
            c.contentResolver.delete(ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id), null, null)
            Unit
        }

    /**
     * Deletes every call-log row; the success value is the number of rows removed.
     */
    fun deleteAllCalls(c: Context): Result<Int> =
        runCatching {
            c.contentResolver.delete(CallLog.Calls.CONTENT_URI, null, null)
        }

    /**
     * Validates in order: the address must be non-blank, then the app must be the default SMS app;
     * either failure returns Result.failure before the thread lookup or the write runs. Saved
     * messages are always marked as seen.
     */
    fun saveSms(
        c: Context,
        e: SmsEntry,
    ): Result<Unit> =
        runCatching {
            require(e.address.isNotBlank()) { "Address is required" }
            check(isDefaultSms(c)) { "Set Contactor as your default SMS app first" }
            val v =
                ContentValues().apply {
                    put(Telephony.Sms.ADDRESS, e.address)
                    put(Telephony.Sms.BODY, e.body)
                    put(Telephony.Sms.TYPE, e.type)
                    put(Telephony.Sms.DATE, e.date)
                    put(Telephony.Sms.READ, if (e.read) 1 else 0)
                    put(Telephony.Sms.SEEN, 1)
                    // Align the SMS with an existing conversation thread for the same address
                    val tid = threadIdFor(c, e.address)
                    if (tid != null) put(Telephony.Sms.THREAD_ID, tid)
                    // Tag with the default SMS subscription when one is set
                    runCatching { SubscriptionManager.getDefaultSmsSubscriptionId() }
                        .getOrNull()
                        ?.takeIf { it > 0 }
                        ?.let { put(Telephony.Sms.SUBSCRIPTION_ID, it) }
                }
            if (e.id == null) {
                c.contentResolver.insert(SMS_URI, v) ?: error("Insert failed")
            } else {
                c.contentResolver.update(ContentUris.withAppendedId(SMS_URI, e.id), v, null, null)
            }
            Unit
        }

    fun deleteSms(
        c: Context,
        id: Long,
    ): Result<Unit> =
        runCatching {
            c.contentResolver.delete(ContentUris.withAppendedId(SMS_URI, id), null, null)
            Unit
        }

    /**
     * Wipes all SMS rows only after the default-SMS check passes, and returns the deleted count.
     */
    fun deleteAllSms(c: Context): Result<Int> =
        runCatching {
            check(isDefaultSms(c)) { "Set Contactor as your default SMS app first" }
            c.contentResolver.delete(SMS_URI, null, null)
        }
}
