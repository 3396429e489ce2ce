package com.ixtavan.contactor

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.os.Looper
import android.provider.ContactsContract
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.ixtavan.contactor.stubs.registerPhoneProviders
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** A fresh phone with the providers of stubs/ and PERMS granted; start() opens MainActivity on it. */
@RunWith(RobolectricTestRunner::class)
abstract class Phone {
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun phone() {
        // Each test has a new Application; lifecycle keeps the first in a static view-model factory.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        registerPhoneProviders()
        shadowOf(app).grantPermissions(*PERMS)
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    fun start(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it; compose.waitForIdle() }

    @After fun finish() { scenario?.close() }

    /** A contact with one phone number, its raw contact in account. */
    fun contact(name: String, number: String, account: String = "home"): Long {
        val r = app.contentResolver
        val id = ContentUris.parseId(r.insert(ContactsContract.Contacts.CONTENT_URI, ContentValues().apply { put("display_name", name) })!!)
        r.insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues().apply { put("contact_id", id); put("account_name", account) })
        r.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContentValues().apply { put("contact_id", id); put("data1", number) })
        return id
    }

    fun makeDefaultSmsApp() = ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)

    fun tap(text: String) {
        compose.onNodeWithText(text).scrolled().performClick()
        compose.waitForIdle()
    }

    private fun SemanticsNodeInteraction.scrolled() =
        apply { if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo() }

    fun type(label: String, text: String) {
        compose.onNode(hasSetTextAction() and hasText(label)).scrolled().performTextReplacement(text)
        compose.waitForIdle()
    }

    private fun row(text: String) = hasText(text) and hasAnyChild(hasClickAction())

    /** The edit (0) or delete (1) button of the row that shows text. */
    fun rowButton(text: String, index: Int) = compose.onNode(row(text)).onChildren().filter(hasClickAction())[index]

    fun hasRowButtons(text: String) = compose.onAllNodes(row(text)).fetchSemanticsNodes().isNotEmpty()

    fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Waits while the view model's work on other threads posts its results to the main looper. */
    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    fun waitFor(text: String) = waitUntil { shown(text) }

    fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }
}
