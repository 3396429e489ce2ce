/*
 * The forms that take a screen's place: the call and message editors, which save a new or changed
 * entry through the view model, and the composer, which sends a message now or schedules it. Dates
 * are typed as fmtDate shows them. ContactField is the number or address field that all three
 * share: a contact picker button and, while the text holds digits, the contacts that match them.
 */
package com.ixtavan.contactor

import android.provider.Telephony
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun CallEditor(e: CallEntry?, vm: MainViewModel, close: () -> Unit) {
    val entry = e ?: CallEntry()
    var number by remember { mutableStateOf(entry.number) }
    var name by remember { mutableStateOf(entry.name) }
    var type by remember { mutableStateOf(entry.type) }
    var date by remember { mutableStateOf(fmtDate(entry.date)) }
    var duration by remember { mutableStateOf(entry.duration.toString()) }
    val at = typedDate(date, entry.date)
    Form {
        ContactField("Number", number, { number = it }) { number = it.number; name = it.name }
        Field("Name", name) { name = it }
        Choices(CALL_TYPES.map { it to callLabel(it) }, type) { type = it }
        Field("Date", date, at == null) { date = it }
        Field("Duration (s)", duration) { duration = it }
        Actions("Save", at?.let {
            { vm.saveCall(entry.copy(number = number, name = name, type = type, date = it, duration = duration.toLongOrNull() ?: 0)); close() }
        }, close)
    }
}

@Composable
fun SmsEditor(e: SmsEntry?, vm: MainViewModel, close: () -> Unit) {
    val entry = e ?: SmsEntry()
    var address by remember { mutableStateOf(entry.address) }
    var body by remember { mutableStateOf(entry.body) }
    var type by remember { mutableStateOf(entry.type) }
    var date by remember { mutableStateOf(fmtDate(entry.date)) }
    var read by remember { mutableStateOf(entry.read) }
    val at = typedDate(date, entry.date)
    Form {
        ContactField("Address", address, { address = it }) { address = it.number }
        Field("Body", body) { body = it }
        Choices(listOf(Telephony.Sms.MESSAGE_TYPE_INBOX, Telephony.Sms.MESSAGE_TYPE_SENT).map { it to smsLabel(it) }, type) { type = it }
        Field("Date", date, at == null) { date = it }
        Toggle("Read", read) { read = it }
        Actions("Save", at?.let {
            { vm.saveSms(entry.copy(address = address, body = body, type = type, date = it, read = read)); close() }
        }, close)
    }
}

@Composable
fun Composer(vm: MainViewModel, close: () -> Unit) {
    var address by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    var sendAt by remember { mutableStateOf(fmtDate(System.currentTimeMillis() + 3_600_000)) }
    val at = parseDate(sendAt)
    Form {
        ContactField("Address", address, { address = it }) { address = it.number }
        Field("Body", body) { body = it }
        Button({ vm.sendNowSms(address, body); close() }) { Text("Send now") }
        Field("Send at", sendAt, at == null) { sendAt = it }
        Actions("Schedule", at?.let { { vm.scheduleSms(address, body, it); close() } }, close)
    }
}

/** The typed time, or the entry's own while the text still shows it, so that its seconds stay. */
fun typedDate(text: String, original: Long): Long? = if (text == fmtDate(original)) original else parseDate(text)

@Composable
fun ContactField(label: String, value: String, onValue: (String) -> Unit, onPick: (PickedContact) -> Unit) {
    val ctx = LocalContext.current
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickContact()) { uri ->
        uri?.let { Contacts.lookup(ctx, it) }?.let(onPick)
    }
    val contacts = remember { Contacts.all(ctx) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(value, onValue, Modifier.weight(1f), label = { Text(label) })
        TextButton({ pick.launch(null) }) { Text("Pick") }
    }
    if (value.any { it.isDigit() }) contacts.filter { Contacts.matches(it, value) }.forEach { c ->
        TextButton({ onPick(c) }) { Text("${c.name} ${c.number}") }
    }
}

@Composable
fun Form(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.verticalScroll(rememberScrollState()).padding(8.dp), content = content)

@Composable
fun Field(label: String, value: String, isError: Boolean = false, onValue: (String) -> Unit) =
    OutlinedTextField(value, onValue, label = { Text(label) }, isError = isError)

/** A chip for each option, the selected one marked. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun <T> Choices(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) = FlowRow {
    options.forEach { (v, label) -> FilterChip(v == selected, { onSelect(v) }, { Text(label) }, Modifier.padding(end = 4.dp)) }
}

@Composable
fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.toggleable(checked, onValueChange = onChange).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }

/** The action button, disabled while it is null, and Cancel. */
@Composable
fun Actions(action: String, onAction: (() -> Unit)?, close: () -> Unit) = Row {
    Button(onAction ?: {}, enabled = onAction != null) { Text(action) }
    TextButton(close) { Text("Cancel") }
}
