/*
 * Answers whether this app is the default SMS app and builds intents that ask the user to make it
 * so. On API 29 and later it consults the RoleManager SMS role first. Both isDefault and
 * requestIntent fall back to package-based checks when the role is unavailable, not held, or its
 * calls throw. Every platform call is wrapped in runCatching, so failures come back as false or
 * null rather than as exceptions.
 */
package com.ixtavan.contactor

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Telephony

/**
 * Default SMS-app role handling.
 *
 *  - query the current default SMS app;
 *  - ask for / create the role intent;
 *  - or fall back to the generic default-apps settings screen.
 *
 * Android 10+ uses android.app.role.RoleManager's SMS role. Otherwise it falls back to the
 * historical Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT intent.
 */
object SmsDefault {

    /**
     * Secure-settings key, read as a second source when Telephony returns nothing.
     */
    private const val SMS_DEFAULT_SETTING = "sms_default_application"

    fun isDefault(c: Context): Boolean {
        // The return inside let leaves isDefault directly; when the role is unavailable or not
        // held, control falls through to the package comparison below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            roleManager(c)?.let { rm ->
                val roleAvailable = runCatching { rm.isRoleAvailable(RoleManager.ROLE_SMS) }.getOrDefault(false)
                if (roleAvailable) {
                    val roleHeld = runCatching { rm.isRoleHeld(RoleManager.ROLE_SMS) }.getOrDefault(false)
                    if (roleHeld) return true
                }
            }
        }
        return defaultPackage(c) == c.packageName
    }

    /**
     * Gives null rather than an empty string: a blank or failing Telephony lookup moves on to the
     * secure setting, and a blank setting also becomes null, so isDefault compares null with the
     * package name and yields false.
     */
    fun defaultPackage(c: Context): String? {
        val fromTelephony = runCatching { Telephony.Sms.getDefaultSmsPackage(c) }.getOrNull()
        if (!fromTelephony.isNullOrBlank()) return fromTelephony

        val fromSecure = runCatching {
            android.provider.Settings.Secure.getString(c.contentResolver, SMS_DEFAULT_SETTING)
        }.getOrNull()
        return fromSecure?.takeIf { it.isNotBlank() }
    }

    /** Intent that should open the stock "choose default SMS app" dialog. */
    fun requestIntent(c: Context): Intent? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            roleManager(c)?.let { rm ->
                val roleAvailable = runCatching { rm.isRoleAvailable(RoleManager.ROLE_SMS) }.getOrDefault(false)
                if (roleAvailable) {
                    // The role request intent is preferred; if creating it throws or returns null,
                    // the legacy intent below is tried.
                    val i = runCatching { rm.createRequestRoleIntent(RoleManager.ROLE_SMS) }.getOrNull()
                    if (i != null) return i
                }
            }
        }

        // Historical fallback used on older Android versions.
        Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
            .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, c.packageName)
            .also { if (resolve(c, it)) return it }

        // Null means neither the role intent nor an activity for ACTION_CHANGE_DEFAULT is
        // available.
        return null
    }

    /**
     * Generic "default apps" screen.
     */
    fun settingsIntent(): Intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Intent(android.provider.Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
    } else {
        // Before Android 7 there is no default-apps settings screen.
        Intent(android.provider.Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
    }

    /**
     * MATCH_DEFAULT_ONLY limits matches to activities that accept the DEFAULT category, as
     * startActivity requires for implicit intents; a PackageManager exception counts as
     * unresolvable.
     */
    private fun resolve(c: Context, i: Intent): Boolean = runCatching {
        c.packageManager.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) != null
    }.getOrDefault(false)

    /**
     * Null below API 29, and also when the service lookup throws or returns null.
     */
    private fun roleManager(c: Context): RoleManager? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) runCatching { c.getSystemService(RoleManager::class.java) }.getOrNull() else null
}
