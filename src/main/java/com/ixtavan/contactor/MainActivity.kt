/*
 * Groups the call-log, contacts and SMS permissions the app requests, and wraps Compose content in
 * a Material 3 theme that follows the system dark-mode setting. MainActivity asks for them, shows
 * the view model's toast texts and lets the user move between the app's screens.
 */
package com.ixtavan.contactor

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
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

class MainActivity : ComponentActivity() {
    private val vm: MainViewModel by viewModels()

    // Once the user has answered, the lists are loaded again with what was granted.
    private val askPerms = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { vm.refresh() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vm.refresh()
        askPerms.launch(PERMS)
        setContent { AppTheme { App(vm) } }
    }
}

val SCREENS = listOf("Calls", "Messages", "Scheduled", "Stats", "Settings")

/** The screens under a row of tabs; an editor or the composer, while open, takes the screen's place. */
@Composable
fun App(vm: MainViewModel) {
    val ctx = LocalContext.current
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var target by remember { mutableStateOf<Target?>(null) }
    var composing by remember { mutableStateOf(false) }
    LaunchedEffect(vm) { vm.toast.collect { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() } }
    Scaffold(topBar = {
        ScrollableTabRow(tab) {
            SCREENS.forEachIndexed { i, s -> Tab(tab == i, { tab = i; target = null; composing = false }, text = { Text(s) }) }
        }
    }) { pad ->
        Column(Modifier.padding(pad)) {
            val t = target
            when {
                t is Target.Call -> CallEditor(t.e, vm) { target = null }
                t is Target.Msg -> SmsEditor(t.e, vm) { target = null }
                composing -> Composer(vm) { composing = false }
                tab == 0 -> CallsScreen(vm) { target = it }
                tab == 1 -> MessagesScreen(vm, { target = it }) { composing = true }
                tab == 2 -> ScheduledScreen(vm)
                tab == 3 -> StatsScreen(vm)
                else -> SettingsScreen()
            }
        }
    }
}
