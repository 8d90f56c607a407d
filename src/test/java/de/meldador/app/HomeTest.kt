/*
 * Drives the home dashboard after seeding an unlocked patient, then checks both what is shown and
 * what lands in the repository. One test reads the progress, BMI and checklist texts and switches
 * between open and all items. The next records today's compression check-in and then corrects it.
 * The last marks two garments of one day separately.
 */
package de.meldador.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.meldador.app.data.Dates
import de.meldador.app.data.GarmentType
import de.meldador.app.data.Localization
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class HomeTest : AppTest() {
    @Test
    fun dashboardShowsProgressStatsGbaAndChecklist() {
        startUnlocked()
        shows("Anna")
        // The seeded therapy start lies 100 days back, so 83 days left puts the six-month mark 183
        // days after the start.
        shows("Noch 83 Tage bis zum 6-Monats-Nachweis")
        shows("54%")
        shows("MLD-Sitzungen")
        shows("28.3") // BMI 80 kg / 1.68 m²
        shows("BMI unter 32", substring = true)
        text("Basisdaten").assertDoesNotExist() // green rows are hidden at first
        click("Alle Nachweise anzeigen")
        shows("Basisdaten")
        click("Nur offene anzeigen")
        text("Basisdaten").assertDoesNotExist()
        click("Antragsdossier (PDF) erstellen")
        shows("Dossier & Export")
    }

    @Test
    fun todaysCheckInSavesHoursAndBlocksBadInput() {
        startUnlocked()
        click("Ja")
        // Both 0 and 25 hours keep Speichern disabled; the 10 h chip then sets a value the form
        // accepts.
        type("Tragedauer", "0")
        rule.onNodeWithText("Speichern").assertIsNotEnabled()
        type("Tragedauer", "25")
        rule.onNodeWithText("Speichern").assertIsNotEnabled()
        click("10 h")
        click("Speichern")
        val day = data.compressionDays.single()
        assertEquals(Dates.today(), day.date)
        assertEquals(10.0, day.hours!!, 0.0)
        shows("10 Stunden")
        shows("100 %")

        click("Ändern")
        shows("10 h")
        click("Zurück")
        // Switching the answer to Nein disables saving again until a reason such as Hitze is
        // picked; single() then shows the same day was overwritten rather than added.
        click("Nein")
        rule.onNodeWithText("Speichern").assertIsNotEnabled()
        click("Hitze")
        click("Speichern")
        assertFalse(data.compressionDays.single().worn)
        shows("0 %")
    }

    @Test
    fun twoGarmentsAreMarkedEachOnItsOwn() {
        startUnlocked { it.copy(profile = it.profile.copy(localization = Localization.BEINE_UND_ARME,
            garments = listOf(GarmentType.STRUMPFHOSE, GarmentType.ARMSTRUMPF))) }
        click("Ja")
        // Each garment has its own getragen toggle, listed in the profile's garment order, so the
        // second one keeps its default.
        rule.onAllNodesWithText("getragen")[0].performClick() // Strumpfhose: nicht getragen
        rule.waitForIdle()
        click("Speichern")
        val items = data.compressionDays.single().items.associateBy { it.type }
        assertFalse(items[GarmentType.STRUMPFHOSE]!!.worn)
        assert(items[GarmentType.ARMSTRUMPF]!!.worn)
        shows("Armstrümpfe")
    }
}
