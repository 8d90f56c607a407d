package de.meldador.app

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.drawToBitmap
import de.meldador.app.stubs.GeminiStubServer
import de.meldador.app.stubs.PlacesStubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The start (not a test: its name does not match surefire's *Test pattern). Robolectric creates
 * MeldaDorApp and MainActivity as Android does; the Gemini and Places stand-ins run on 127.0.0.1 and
 * the app is pointed at them. Prints the texts on screen and writes a screenshot PNG.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class RunApp {
    private val gemini = GeminiStubServer(GEMINI_KEY).also { System.setProperty("meldador.gemini.url", it.url) }
    private val places = PlacesStubServer(PLACES_KEY).also { System.setProperty("meldador.places.url", it.url) }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        rule.waitForIdle()
        println("Stand-ins: Gemini ${gemini.url} (key $GEMINI_KEY), Places ${places.url} (key $PLACES_KEY)")
        println("Screen texts:\n" + screenTexts(rule).joinToString("\n") { "  $it" })
        val out = File(System.getProperty("screenshot") ?: "target/screenshot.png").absoluteFile
        out.outputStream().use { rule.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot written: $out")
        gemini.close(); places.close()
    }

    companion object {
        const val GEMINI_KEY = "demo-gemini-key"
        const val PLACES_KEY = "demo-places-key"
    }
}
