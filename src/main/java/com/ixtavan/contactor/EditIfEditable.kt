/*
 * Calls onEdit with the stored entry, but only when editable is true.
 */
package com.ixtavan.contactor

class EditIfEditable(private val editable: Boolean, private val onEdit: (CallEntry) -> Unit, private val entry: CallEntry): () -> Unit {
    override fun invoke() {
        if (editable) onEdit(entry)
    }
}
