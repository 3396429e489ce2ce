/*
 * Returns null for every entry, so all items share one content type.
 */
package com.ixtavan.contactor

object CallListDefaultContentType {
    operator fun invoke(item: CallEntry?): Nothing? = null
}
