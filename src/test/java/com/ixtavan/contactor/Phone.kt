package com.ixtavan.contactor

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.ixtavan.contactor.stubs.registerPhoneProviders
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony
import org.robolectric.shadows.ShadowToast

/** A fresh phone with the providers of stubs/ and PERMS granted; start() opens MainActivity on it. */
@RunWith(RobolectricTestRunner::class)
abstract class Phone {
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun phone() {
        registerPhoneProviders()
        shadowOf(app).grantPermissions(*PERMS)
    }

    fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }

    fun makeDefaultSmsApp() = ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)

    fun tap(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String) = compose.waitUntil(5_000) { shown(text) }

    fun waitForToast(text: String) = compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == text }
}
