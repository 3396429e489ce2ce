/*
 * Passes the entry's id to onDelete, and does nothing when the id is null.
 */
package com.ixtavan.contactor

class DeleteEntry(private val entry: CallEntry, private val onDelete: (Long) -> Unit): () -> Unit {
    override fun invoke() {
        entry.id?.let(onDelete)
    }
}
