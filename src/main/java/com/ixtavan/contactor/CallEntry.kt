package com.ixtavan.contactor

/** One call entry. */
data class CallEntry(
    val id: Long? = null,
    val number: String = "",
    val name: String = "",
    val type: Int = 1,
    val date: Long = System.currentTimeMillis(),
    val duration: Long = 0,
    val isNew: Boolean = true,
)
