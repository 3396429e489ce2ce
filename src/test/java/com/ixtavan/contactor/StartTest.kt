package com.ixtavan.contactor

import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : Phone() {
    @Test fun startsThroughTheManifestAndShowsEveryScreen() {
        start().onActivity { assertEquals("com.ixtavan.contactor", it.packageName) }
        waitFor("Add")
        tap("Messages"); waitFor("New message")
        tap("Scheduled"); waitFor("Nothing scheduled")
        tap("Stats"); waitFor("Most contacted: none")
        tap("Settings"); waitFor("Edit mode")
        tap("Calls"); waitFor("Clear")
    }
}
