/*
 * Invoking it always passes the captured entry to onEdit, with no checks.
 */
package com.ixtavan.contactor

class EditEntry(private val onEdit: (CallEntry) -> Unit, private val entry: CallEntry): () -> Unit {
    override fun invoke() {
        onEdit(entry)
    }
}
