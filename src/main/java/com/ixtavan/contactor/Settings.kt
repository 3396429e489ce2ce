/*
 * Keeps three user settings in the app-private SharedPreferences file contactor_settings: the
 * selected account (empty string when unset), whether delivery notifications are on (default
 * false) and edit mode (default true). Setters use apply, which updates the in-memory values at
 * once and writes to disk in the background.
 */
package com.ixtavan.contactor

import android.content.Context
import android.content.SharedPreferences

/**
 * Plain (non-encrypted) preferences.
 */
object Settings {
    private fun prefs(c: Context) = c.getSharedPreferences("contactor_settings", Context.MODE_PRIVATE)

    // Selected account.
    fun selectedAccount(c: Context): String = prefs(c).getString("account", "") ?: ""
    fun setSelectedAccount(c: Context, v: String) = prefs(c).edit().putString("account", v).apply()

    // Notify on SMS delivery. Off by default.
    fun deliveryEnabled(c: Context): Boolean = prefs(c).getBoolean("delivery_notifications", false)
    fun setDeliveryEnabled(c: Context, v: Boolean) = prefs(c).edit().putBoolean("delivery_notifications", v).apply()

    // In-app edit mode. On by default.
    fun editMode(c: Context): Boolean = prefs(c).getBoolean("edit_mode", true)
    fun setEditMode(c: Context, v: Boolean) = prefs(c).edit().putBoolean("edit_mode", v).apply()
}
