/*
 * The start: boots MainActivity under Robolectric on a fresh phone (the providers of stubs/
 * registered and empty, the permissions granted, Contactor not the default SMS app), prints the
 * texts and buttons that the screen shows and saves a picture of it as target/contactor.png.
 *   mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.ixtavan.contactor

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.ixtavan.contactor.stubs.registerPhoneProviders
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        registerPhoneProviders()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*PERMS)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        println("Contactor shows:")
        compose.onAllNodes(SemanticsMatcher("shown") { true }).fetchSemanticsNodes().forEach { node ->
            val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            if (text != null) println(if (SemanticsActions.OnClick in node.config) "  [$text]" else "  $text")
        }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            File("target/contactor.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Picture: target/contactor.png")
    }
}
