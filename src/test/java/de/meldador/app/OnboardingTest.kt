/*
 * Walks the five onboarding steps with the text helpers, checking that Weiter and Abschließen stay
 * disabled until each step's input is valid, then reads the stored profile and first weight entry.
 */
package de.meldador.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import de.meldador.app.data.Dates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBiometricPrompt

class OnboardingTest : AppTest() {
    private fun weiter() = rule.onNodeWithText("Weiter")

    @Test
    fun fiveStepsWithValidationStoreProfileAndStartWeight() {
        // A two-letter name and an impossible date keep Weiter disabled; the full name alone still
        // does not enable it, because the date remains invalid.
        type("Vor- und Nachname *", " Al ")
        type("Geburtsdatum", "31.02.1985") // no date, so none is handed on
        type("E-Mail *", "Anna@Example.DE ")
        weiter().assertIsNotEnabled()
        type("Vor- und Nachname *", " Anna Schulz ")
        weiter().assertIsNotEnabled()
        type("Geburtsdatum", "02.04.1985")
        weiter().assertIsEnabled()
        type("E-Mail *", "anna@")
        weiter().assertIsNotEnabled()
        type("E-Mail *", "Anna@Example.DE ")
        click("Weiter")

        shows("Schritt 2 von 5")
        type("Körpergröße", "99")
        type("Startgewicht", "72,5")
        weiter().assertIsNotEnabled()
        type("Körpergröße", "168")
        type("Startgewicht", "351")
        weiter().assertIsNotEnabled()
        type("Startgewicht", "72,5")
        // 72.5 kg at 1.68 m gives 72.5 / 2.8224 ≈ 25.7, so the BMI line starts with 25.
        shows("BMI: 25", substring = true)
        click("Weiter")
        click("Weiter") // Diagnose with the default garments
        shows("Schritt 4 von 5")
        click("Weiter")

        shows("Schritt 5 von 5")
        rule.onNodeWithText("Abschließen").assertIsNotEnabled()
        // Abschließen waits for a successful prompt answer on this step.
        click("Fingerabdruck registrieren")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitForIdle()
        shows("App-Sperre aktiviert.")
        click("Abschließen")

        val p = data.profile
        assertTrue(p.onboardingDone)
        assertEquals("Anna Schulz", p.fullName)
        // The stored email is trimmed and lowercased, and the birth date is converted from
        // dd.MM.yyyy to ISO form.
        assertEquals("anna@example.de", p.email)
        assertEquals("1985-04-02", p.birthDate)
        assertEquals(72.5, data.weights.single().kg, 0.0)
        assertEquals(Dates.today(), data.weights.single().date)
        shows("Anna")
    }
}
