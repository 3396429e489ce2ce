package com.ixtavan.contactor

import android.provider.Telephony

/** One sent or received SMS. */
data class SmsEntry(
    val id: Long? = null,
    val address: String = "",
    val body: String = "",
    val type: Int = Telephony.Sms.MESSAGE_TYPE_INBOX, // INBOX = received, SENT = sent
    val date: Long = System.currentTimeMillis(),
    val read: Boolean = false
)
