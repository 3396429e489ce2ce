/*
 * Groups the call-log, contacts and SMS permissions the app requests, and wraps Compose content in
 * a Material 3 theme that follows the system dark-mode setting.
 */
package com.ixtavan.contactor

import android.Manifest
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

val CALL_PERMS = arrayOf(
    Manifest.permission.READ_CALL_LOG,
    Manifest.permission.WRITE_CALL_LOG,
    Manifest.permission.READ_CONTACTS,
)
val SMS_PERMS = arrayOf(
    Manifest.permission.READ_SMS,
    Manifest.permission.SEND_SMS,
    Manifest.permission.RECEIVE_SMS,
)
/**
 * Array concatenation keeps the call permissions first and the SMS ones after, so PERMS holds all
 * six in that order.
 */
val PERMS = CALL_PERMS + SMS_PERMS

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val ctx = LocalContext.current
    // On API level S (31) and later the scheme is derived from the device's wallpaper colors;
    // older versions fall back to the stock dark or light scheme.
    val scheme: ColorScheme =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (dark) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
        } else if (dark) {
            darkColorScheme()
        } else {
            lightColorScheme()
        }
    MaterialTheme(colorScheme = scheme, content = content)
}
