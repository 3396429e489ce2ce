/*
 * Lays out one call-log row inside a column. The row has a text block that fills the free width
 * and, when editable, edit and delete buttons at its end. The first line shows the name, or the
 * number when the name is blank. The number line appears only when there is a name, so the number
 * is never shown twice. CallRow draws it as a list item that a tap opens for editing; callLabel and
 * fmtDate write a call's type and time the way the rows and editors show them.
 */
package com.ixtavan.contactor

import android.provider.CallLog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private class CallRowContent(
    private val editable: Boolean,
    private val onEdit: (CallEntry) -> Unit,
    private val entry: CallEntry,
    private val onDelete: (Long) -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // A weight of 1 gives the text the width left beside the buttons, so a long name is
            // cut off with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(entry.name.ifBlank { entry.number }, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (entry.name.isNotBlank()) Text(entry.number, style = MaterialTheme.typography.bodySmall)
                Text("${callLabel(entry.type)} · ${fmtDate(entry.date)} · ${entry.duration}s", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }


            // When the row is not editable it has no buttons, and onEdit and onDelete are never
            // called.
            if (editable) {
                IconButton(onClick = EditEntry(onEdit, entry)) { Icon(Icons.Default.Edit, null) }
                // An entry with no id does nothing when tapped.
                IconButton(onClick = DeleteEntry(entry, onDelete)) { Icon(Icons.Default.Delete, null) }
            }
        }
    }

}

@Composable
fun CallRow(entry: CallEntry, editable: Boolean, onEdit: (CallEntry) -> Unit, onDelete: (Long) -> Unit) {
    Column(Modifier.clickable(onClick = EditIfEditable(editable, onEdit, entry))) {
        with(CallRowContent(editable, onEdit, entry, onDelete)) { Content() }
    }
}

/** The CallLog.Calls types that a call entry can take, in the order the editor offers them. */
val CALL_TYPES = listOf(
    CallLog.Calls.INCOMING_TYPE, CallLog.Calls.OUTGOING_TYPE, CallLog.Calls.MISSED_TYPE,
    CallLog.Calls.VOICEMAIL_TYPE, CallLog.Calls.REJECTED_TYPE, CallLog.Calls.BLOCKED_TYPE,
    CallLog.Calls.ANSWERED_EXTERNALLY_TYPE,
)

fun callLabel(type: Int): String = when (type) {
    CallLog.Calls.INCOMING_TYPE -> "Incoming"
    CallLog.Calls.OUTGOING_TYPE -> "Outgoing"
    CallLog.Calls.MISSED_TYPE -> "Missed"
    CallLog.Calls.VOICEMAIL_TYPE -> "Voicemail"
    CallLog.Calls.REJECTED_TYPE -> "Rejected"
    CallLog.Calls.BLOCKED_TYPE -> "Blocked"
    CallLog.Calls.ANSWERED_EXTERNALLY_TYPE -> "Answered elsewhere"
    else -> "Type $type"
}

/** Local date and time; parseDate reads the same form back, and gives null for any other text. */
private const val DATE_FORMAT = "yyyy-MM-dd HH:mm"

fun fmtDate(date: Long): String = SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(Date(date))

fun parseDate(text: String): Long? = runCatching { SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).parse(text)!!.time }.getOrNull()
