/*
 * The five screens of MainActivity. Calls and Messages list the view model's entries, with edit and
 * delete buttons while Settings.editMode is on; Scheduled lists pending messages; Stats loads the
 * summary each time it opens; Settings changes the stored settings at once.
 */
package com.ixtavan.contactor

import android.provider.Telephony
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun CallsScreen(vm: MainViewModel, edit: (Target) -> Unit) {
    val calls by vm.calls.collectAsState()
    val editable = Settings.editMode(LocalContext.current)
    Row {
        TextButton({ edit(Target.Call(null)) }) { Text("Add") }
        TextButton({ vm.deleteAllCalls() }) { Text("Clear") }
    }
    LazyColumn {
        items(
            calls.size,
            key = CallListKey({ it.id ?: 0L }, calls)::invoke,
            contentType = CallListContentType(CallListDefaultContentType::invoke, calls)::invoke,
        ) { i -> CallRow(calls[i], editable, { edit(Target.Call(it)) }, vm::deleteCall) }
    }
}

fun smsLabel(type: Int): String = when (type) {
    Telephony.Sms.MESSAGE_TYPE_INBOX -> "Received"
    Telephony.Sms.MESSAGE_TYPE_SENT -> "Sent"
    else -> "Type $type"
}

@Composable
fun MessagesScreen(vm: MainViewModel, edit: (Target) -> Unit, compose: () -> Unit) {
    val sms by vm.sms.collectAsState()
    val editable = Settings.editMode(LocalContext.current)
    DefaultSmsApp(showWhenDefault = false)
    Row {
        TextButton(compose) { Text("New message") }
        TextButton({ edit(Target.Msg(null)) }) { Text("Add") }
        TextButton({ vm.deleteAllSms() }) { Text("Clear") }
    }
    LazyColumn {
        items(sms, key = { it.id ?: 0L }) { m ->
            // Merged, so that a screen reader reads a message as one item.
            Row(Modifier.semantics(mergeDescendants = true) {}.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(m.address, style = MaterialTheme.typography.titleMedium)
                    Text(m.body, style = MaterialTheme.typography.bodySmall)
                    Text("${smsLabel(m.type)} · ${fmtDate(m.date)}", style = MaterialTheme.typography.labelSmall)
                }
                if (editable) {
                    IconButton({ edit(Target.Msg(m)) }) { Icon(Icons.Default.Edit, null) }
                    IconButton({ m.id?.let(vm::deleteSms) }) { Icon(Icons.Default.Delete, null) }
                }
            }
        }
    }
}

@Composable
fun ScheduledScreen(vm: MainViewModel) {
    val scheduled by vm.scheduled.collectAsState()
    if (scheduled.isEmpty()) Text("Nothing scheduled", Modifier.padding(8.dp))
    LazyColumn {
        items(scheduled, key = { it.id }) { s ->
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(s.address, style = MaterialTheme.typography.titleMedium)
                    Text(s.body, style = MaterialTheme.typography.bodySmall)
                    Text(fmtDate(s.at), style = MaterialTheme.typography.labelSmall)
                }
                TextButton({ vm.cancelScheduled(s.id) }) { Text("Cancel") }
            }
        }
    }
}

@Composable
fun StatsScreen(vm: MainViewModel) {
    LaunchedEffect(vm) { vm.loadStats() }
    val s = vm.stats.collectAsState().value
    Form {
        if (s == null) return@Form Text("Loading statistics…")
        fun top(label: String, c: Stats.ContactStat?) =
            "$label: " + (c?.let { "${it.label} (${it.calls} calls, ${it.sms} messages)" } ?: "none")
        Text(top("Most contacted", s.mostContacted))
        Text(top("Most called", s.mostCalled))
        Text(top("Most messaged", s.mostMessaged))
        listOf("Today" to s.today, "This week" to s.week, "This month" to s.month).forEach { (period, u) ->
            Text(period, Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleMedium)
            Text("Calls: ${u.incomingCalls} in (${u.incomingMinutes} min), ${u.outgoingCalls} out (${u.outgoingMinutes} min)")
            Text("Messages: ${u.incomingSms} in, ${u.outgoingSms} out")
        }
    }
}

@Composable
fun SettingsScreen() {
    val ctx = LocalContext.current
    val accounts = remember { listOf("" to "All accounts") + Contacts.accounts(ctx).map { it to it } }
    var account by remember { mutableStateOf(Settings.selectedAccount(ctx)) }
    var delivery by remember { mutableStateOf(Settings.deliveryEnabled(ctx)) }
    var editMode by remember { mutableStateOf(Settings.editMode(ctx)) }
    Form {
        Text("Contacts account", style = MaterialTheme.typography.titleMedium)
        Choices(accounts, account) { Settings.setSelectedAccount(ctx, it); account = it }
        Toggle("Delivery reports", delivery) { Settings.setDeliveryEnabled(ctx, it); delivery = it }
        Toggle("Edit mode", editMode) { Settings.setEditMode(ctx, it); editMode = it }
        DefaultSmsApp(showWhenDefault = true)
    }
}

/**
 * Whether Contactor is the default SMS app, read again when the user comes back from the request;
 * while it is not, a button asks for the SMS role, or opens the default-apps settings where no role
 * request can be made.
 */
@Composable
fun DefaultSmsApp(showWhenDefault: Boolean) {
    val ctx = LocalContext.current
    var isDefault by remember { mutableStateOf(SmsDefault.isDefault(ctx)) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { isDefault = SmsDefault.isDefault(ctx) }
    if (isDefault) {
        if (showWhenDefault) Text("Contactor is the default SMS app", Modifier.padding(8.dp))
        return
    }
    Text("Contactor is not the default SMS app", Modifier.padding(8.dp))
    Button({ ask.launch(SmsDefault.requestIntent(ctx) ?: SmsDefault.settingsIntent()) }, Modifier.padding(8.dp)) {
        Text("Set as default SMS app")
    }
}
