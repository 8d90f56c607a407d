/*
 * UI tests for the weight, girth and pain-diary screens. Each one starts the unlocked app with
 * seeded data, drives the forms through their labels, and then checks the repository data and the
 * text on screen. deleteFirst and the helpers inherited from AppTest wait for idle after each
 * action, so the following assertions see the updated state.
 */
package de.meldador.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.view.drawToBitmap
import de.meldador.app.data.WeightEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BodyAndSymptomTest : AppTest() {
    /**
     * It takes the first delete icon in on-screen order, which in these lists is the newest entry.
     */
    private fun deleteFirst() {
        rule.onAllNodesWithContentDescription("Löschen")[0].scrolled().performClick()
        rule.waitForIdle()
    }

    @Test
    fun weightIsValidatedSavedListedNewestFirstAndDeleted() {
        // One older 80 kg entry serves as the reference for the deviation warning.
        startUnlocked { it.copy(weights = listOf(WeightEntry(date = "2025-01-10", kg = 80.0))) }
        click("Gewicht")
        val save = rule.onNodeWithText("Gewicht speichern")
        // 29,9 and 350,5 must keep the save button disabled, while 72,5 enables it.
        type("Gewicht", "29,9"); save.assertIsNotEnabled()
        type("Gewicht", "350,5"); save.assertIsNotEnabled()
        type("Gewicht", "72,5"); save.assertIsEnabled()
        type("Datum", "3.12.2026")
        // An impossible date marks the field as an error and leaves the last valid date,
        // 3.12.2026, in the form.
        type("Datum", "31.02.2026") // no date: red, and the form keeps 3.12.2026
        rule.onNode(hasSetTextAction() and hasText("Datum")).assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        click("Gewicht speichern")
        // The new entry is appended after the seeded one. The list is checked before sorting for
        // display.
        assertEquals(listOf(80.0, 72.5), data.weights.map { it.kg })
        assertEquals("2026-12-03", data.weights[1].date)
        // The deviation from 80 kg to 72.5 kg is 7.5/80 = 9.375 %, shown rounded as 9.4.
        shows("Warnung: Die Abweichung von 9.4 %", substring = true)
        click("Alle Gewichtseinträge")
        // List rows are the texts containing "·" that end in " kg". The 2026 entry has to come
        // first.
        val rows = screenTexts(rule).filter { it.endsWith(" kg") && "·" in it }
        assertTrue(rows.first(), rows.first().endsWith("72.5 kg"))
        deleteFirst()
        assertEquals(listOf(80.0), data.weights.map { it.kg })
    }

    @Test
    fun girthMeasurementIsSavedEditedClearedAndDeleted() {
        startUnlocked()
        click("Gewicht")
        click("Umfänge")
        click("Neue Umfangsmessung")
        type("Taille (schmalste Stelle)", "81,5")
        type("Hüfte / Gesäß (breiteste Stelle)", "105")
        type("Oberschenkel Mitte rechts", "61")
        click("Messung speichern")
        assertEquals(81.5, data.circumferences.single().waist!!, 0.0)
        // The thigh chart draws the series "OS Mitte re" in its palette colour.
        val screen = rule.activity.window.decorView.drawToBitmap()
        // Every second pixel in both directions is scanned for the exact series colour, and more
        // than 10 hits count as the line being drawn.
        val red = android.graphics.Color.parseColor("#D64545")
        assertTrue((0 until screen.width step 2).sumOf { x -> (0 until screen.height step 2).count { y -> screen.getPixel(x, y) == red } } > 10)
        click("Alle Messungen")
        // List labels show the values with a decimal point and one decimal place, so 105 appears
        // as 105.0.
        click("Taille 81.5 · Hüfte 105.0 cm")
        // Clearing the hip field has to store null, not 0.
        type("Hüfte / Gesäß (breiteste Stelle)", "")
        type("Wade links (breiteste Stelle)", "40,2")
        click("Messung speichern")
        val c = data.circumferences.single()
        assertNull(c.hip)
        assertEquals(40.2, c.calfL!!, 0.0)
        click("Alle Messungen")
        deleteFirst()
        assertTrue(data.circumferences.isEmpty())
    }

    @Test
    fun painDiaryEntryIsSavedEditedAndDeleted() {
        startUnlocked()
        click("Symptome")
        click("Neuer Tagebucheintrag")
        // The sliders are found through their progress range info, in the order pressure,
        // heaviness and rest pain, as the summary "Druck 7 · Schwere 5 · Ruhe 2" shows.
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        listOf(7f, 5f, 2f).forEachIndexed { i, v -> sliders[i].performSemanticsAction(SemanticsActions.SetProgress) { it(v) } }
        click("Spannungsgefühl")
        type("Notiz", "abends schlimmer")
        click("Speichern")
        shows("Druck 7 · Schwere 5 · Ruhe 2", substring = true)
        shows("Spannungsgefühl · abends schlimmer")
        click("Druck 7", substring = true)
        // Index 2 is the rest-pain slider, so the edit changes restPain to 4.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))[2]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(4f) }
        click("Speichern")
        assertEquals(4, data.pains.single().restPain)
        deleteFirst()
        assertTrue(data.pains.isEmpty())
    }
}
