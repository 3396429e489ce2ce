/*
 * Maps a list index to the key of the entry at that index, which must be within items.
 */
package com.ixtavan.contactor

class CallListKey(
    private val key: (CallEntry) -> Any,
    private val items: List<CallEntry>
) {
    operator fun invoke(index: Int): Any = key(items[index])
}
