/*
 * Value type pairing a contact's name and number, with contactId defaulting to zero.
 */
package com.ixtavan.contactor

data class PickedContact(val name: String, val number: String, val contactId: Long = 0)
