/*
 * Starts MainActivity with no seeded data and checks that a fresh install opens on the first
 * onboarding step with the name field.
 */
package de.meldador.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallShowsFirstOnboardingStep() {
        rule.onNodeWithText("Schritt 1 von 5").assertExists()
        rule.onNodeWithText("Vor- und Nachname *").assertExists()
    }
}
