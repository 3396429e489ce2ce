/*
 * Lays out one call-log row inside a column. The row has a text block that fills the free width
 * and, when editable, edit and delete buttons at its end. The first line shows the name, or the
 * number when the name is blank. The number line appears only when there is a name, so the number
 * is never shown twice.
 */
package com.ixtavan.contactor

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
                IconButton(onClick = { onEdit(entry) }) { Icon(Icons.Default.Edit, null) }
                // An entry with no id does nothing when tapped.
                IconButton(onClick = { entry.id?.let(onDelete) }) { Icon(Icons.Default.Delete, null) }
            }
        }
    }

}
