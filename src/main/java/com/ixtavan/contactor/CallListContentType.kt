/*
 * Maps a list index to the content type of the entry at that index, which must be within items.
 */
package com.ixtavan.contactor

class CallListContentType(
    private val contentType: (CallEntry) -> Any?,
    private val items: List<CallEntry>
) {
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
