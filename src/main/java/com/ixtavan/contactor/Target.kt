/*
 * Wraps one call-log or SMS entry, either possibly null.
 */
package com.ixtavan.contactor

/** Either a call-log entry or an SMS entry. */
sealed interface Target {
    data class Call(val e: CallEntry?) : Target
    data class Msg(val e: SmsEntry?) : Target
}
