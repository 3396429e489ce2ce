/*
 * Plain value type pairing an id, an address and a body with a Long named at.
 */
package com.ixtavan.contactor

data class ScheduledSms(
    val id: Long,
    val address: String,
    val body: String,
    val at: Long,
)
