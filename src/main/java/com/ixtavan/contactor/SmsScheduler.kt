/*
 * Keeps pending SMS items as a JSON array in private SharedPreferences, and every change reads the
 * whole list with all, edits it, and writes it back with save. schedule stores an item before
 * arming its alarm, and that alarm's PendingIntent carries only the item id, so the receiver has
 * to look the item up in the store. cancel rewrites the store and disarms the alarm built from the
 * same id, while remove only rewrites the store. sendNow bypasses the store entirely: it sends at
 * once and logs an outgoing entry through Repo.
 */
package com.ixtavan.contactor

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsManager
import org.json.JSONArray
import org.json.JSONObject

/** Store + AlarmManager-based scheduler for real (real-recipient) scheduled SMS.
 *  Persists pending items in SharedPreferences, arms one [AlarmManager] alarm per item, and
 *  can re-arm everything via [rescheduleAll] (alarms are dropped on reboot). Send-now sends immediately. */
object SmsScheduler {

    private const val PREFS = "scheduled_sms"
    private const val KEY_ITEMS = "items"
    const val ID_EXTRA = "scheduled_id"

    // ---------------------------------------------------------------------------------------
    // Persistence
    // ---------------------------------------------------------------------------------------

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Every pending scheduled SMS, sorted by send time. */
    fun all(c: Context): List<ScheduledSms> = runCatching {
        // A missing key means nothing was ever saved, so this returns an empty list; any JSON
        // parse error is caught by runCatching and also gives an empty list rather than an
        // exception.
        val raw = prefs(c).getString(KEY_ITEMS, null) ?: return emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // body is read with optString, so an entry without it still loads, while a missing id,
            // address or at makes the whole read fall back to empty.
            ScheduledSms(o.getLong("id"), o.getString("address"), o.optString("body"), o.getLong("at"))
        }.sortedBy { it.at }
    }.getOrDefault(emptyList())

    private fun save(c: Context, list: List<ScheduledSms>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().put("id", it.id).put("address", it.address)
                .put("body", it.body).put("at", it.at))
        }
        // apply commits asynchronously but updates the in-memory map at once, so a following all
        // call already sees this list.
        prefs(c).edit().putString(KEY_ITEMS, arr.toString()).apply()
    }

    /** Schedule a real SMS to [address] to be sent at [at]. Returns the new item. */
    fun schedule(c: Context, address: String, body: String, at: Long): ScheduledSms {
        require(address.isNotBlank()) { "Address is required" }
        val current = all(c)
        // If the clock reads 1000 and ids 1000 and 1001 already exist, the loop stops at 1002,
        // keeping ids unique within the stored list.
        var id = System.currentTimeMillis()
        while (current.any { it.id == id }) id++     // guard against a same-millisecond clash
        val item = ScheduledSms(id, address, body, at)
        // The item is saved before its alarm is armed, so it is already in the store by the time
        // the receiver looks it up by id.
        save(c, current + item)
        arm(c, item)
        return item
    }

    // ---------------------------------------------------------------------------------------
    // Immediate send
    // ---------------------------------------------------------------------------------------

    /** True when the user has turned on per-message delivery receipts. */
    fun deliveryEnabled(c: Context): Boolean = Settings.deliveryEnabled(c)

    /** A broadcast PendingIntent that fires [com.ixtavan.contactor.SmsDeliveryReceiver] when
     *  the carrier confirms delivery. The request code is derived from the recipient so receipts for
     *  different numbers don't overwrite each other. */
    fun deliveryPendingIntent(c: Context, address: String): PendingIntent {
        val intent = Intent(c, SmsDeliveryReceiver::class.java).putExtra("address", address)
        return PendingIntent.getBroadcast(
            c, address.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Send [body] through [mgr], in several parts when it does not fit one SMS; the delivery
     *  PendingIntent, if any, goes with every part. */
    fun sendText(mgr: SmsManager, address: String, body: String, deliveryPi: PendingIntent?) {
        val parts = mgr.divideMessage(body)
        if (parts.size > 1) mgr.sendMultipartTextMessage(address, null, parts, null, parts.mapTo(ArrayList()) { deliveryPi })
        else mgr.sendTextMessage(address, null, body, null, deliveryPi)
    }

    /** Send a real SMS now and record the outgoing echo. */
    fun sendNow(c: Context, address: String, body: String): Boolean = runCatching {
        require(address.isNotBlank()) { "Address is required" }
        // On API 31 and later SmsManager comes from the system service; older versions use the
        // deprecated default instance.
        val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            c.getSystemService(SmsManager::class.java) else @Suppress("DEPRECATION") SmsManager.getDefault()
        val deliveryPi = if (deliveryEnabled(c)) deliveryPendingIntent(c, address) else null
        // No sent PendingIntent is passed, so a true result only means this call did not throw,
        // not that the carrier accepted the message.
        sendText(smsManager, address, body, deliveryPi)
        // The echo is recorded only after sendText returns normally; an exception anywhere
        // in the block makes sendNow return false and skips it.
        Repo.saveSms(
            c,
            SmsEntry(address = address, body = body, type = Telephony.Sms.MESSAGE_TYPE_SENT, date = System.currentTimeMillis(), read = true)
        )
        true
    }.getOrDefault(false)

    // ---------------------------------------------------------------------------------------
    // Cancel
    // ---------------------------------------------------------------------------------------

    /** Cancel a pending scheduled SMS — drops it from the store and disarms its alarm. */
    fun cancel(c: Context, id: Long) {
        val remaining = all(c).filterNot { it.id == id }
        save(c, remaining)
        // The PendingIntent is rebuilt from the same id and receiver class used when arming, so it
        // matches and AlarmManager drops that alarm.
        c.getSystemService(AlarmManager::class.java)?.cancel(pendingIntent(c, id))
    }

    /** Drop a scheduled item from the store without touching its alarm. */
    fun remove(c: Context, id: Long) {
        save(c, all(c).filterNot { it.id == id })
    }

    /** Re-arm every pending alarm (alarms don't survive reboot). */
    fun rescheduleAll(c: Context) {
        // Arming an id again replaces its earlier alarm, because the same request code and
        // FLAG_UPDATE_CURRENT reuse one PendingIntent; items whose time has already passed fire
        // right away.
        all(c).forEach { arm(c, it) }
    }

    // ---------------------------------------------------------------------------------------
    // Alarm wiring
    // ---------------------------------------------------------------------------------------

    /** The fire-time PendingIntent for a scheduled item (targets [ScheduledSmsReceiver]). */
    private fun pendingIntent(c: Context, id: Long): PendingIntent {
        val intent = Intent(c, ScheduledSmsReceiver::class.java).putExtra(ID_EXTRA, id)
        return PendingIntent.getBroadcast(
            c, id.toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun arm(c: Context, s: ScheduledSms) {
        val am = c.getSystemService(AlarmManager::class.java) ?: return
        val pi = pendingIntent(c, s.id)
        // Below API 31 exact alarms need no permission check, so canExact is true there without
        // asking AlarmManager.
        val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
        // A thrown exception from the exact call counts as not armed, which sends control to the
        // window fallback below.
        val armed = canExact && runCatching { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, s.at, pi) }.isSuccess
        if (!armed) {
            // Exact-alarm permission denied or the exact alarm failed — fall back to an inexact window alarm
            // so the message still goes out, just within a ~1 minute flex.
            runCatching { am.setWindow(AlarmManager.RTC_WAKEUP, s.at, 60_000L, pi) }
        }
    }
}
