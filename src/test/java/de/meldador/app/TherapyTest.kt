/*
 * Drives the therapy area reached through Lymphdrainage. MLD sessions, prescriptions, measures,
 * garment orders and past compression days are created, edited and deleted through the forms, and
 * each step is checked against the repository lists. deleteFirst removes the entry behind the
 * first Löschen icon, so tests that use it assert counts or emptiness rather than which entry
 * went.
 */
package de.meldador.app

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import de.meldador.app.data.ActivityKind
import de.meldador.app.data.Dates
import de.meldador.app.data.GarmentType
import de.meldador.app.data.PrescriptionKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TherapyTest : AppTest() {
    private fun deleteFirst() {
        rule.onAllNodesWithContentDescription("Löschen")[0].scrolled().performClick()
        rule.waitForIdle()
    }

    private fun back() {
        clickIcon("Zurück")
    }

    @Test
    fun mldSessionsAreAddedEditedDeletedAndCountedOnHome() {
        startUnlocked()
        click("Lymphdrainage")
        for (min in listOf("45", "60")) {
            click("Neue MLD-Sitzung")
            type("Praxis", "Lymphpraxis Köln")
            type("Dauer", min)
            click("Speichern")
        }
        assertEquals(setOf(45, 60), data.mldSessions.map { it.durationMin }.toSet())
        // The row is picked by its · 60 min suffix, and saving the edit replaces 60 with 50 rather
        // than adding an entry.
        click("· 60 min", substring = true)
        type("Dauer", "50")
        click("Speichern")
        assertEquals(setOf(45, 50), data.mldSessions.map { it.durationMin }.toSet())
        // Which session comes first is not fixed here, so only the count is checked.
        deleteFirst()
        assertEquals(1, data.mldSessions.size)
        back()
        shows("Manuelle Lymphdrainage")
        // Home then reports the one remaining session and a frequency below once a week.
        shows("1 Sitzungen, Frequenz unter 1x/Woche")
    }

    @Test
    fun prescriptionMeasureAndGarmentOrderAreListedAndDeleted() {
        startUnlocked()
        click("Lymphdrainage")
        click("Rezepte")
        click("Neue Verordnung")
        click("Kompression")
        type("Ausgestellt am", "01.03.2026")
        type("Gültig bis (optional)", "31.08.2026")
        // An invalid date such as month 13 is not taken over by the form.
        type("Gültig bis (optional)", "31.13.2026") // no date: the form keeps 31.08.2026
        type("Einheiten", "6")
        type("Ärztin / Arzt", "Dr. Lindner")
        click("Speichern")
        shows("6 Einheiten · Dr. Lindner · gültig bis 31.08.2026")
        with(data.prescriptions.single()) { assertEquals(PrescriptionKind.KOMPRESSION, kind); assertEquals("2026-03-01", issueDate) }
        click("01.03.2026 · Kompression")
        type("Gültig bis (optional)", "") // an emptied optional date is stored empty
        click("Speichern")
        assertEquals("", data.prescriptions.single().validUntil)

        click("Maßnahmen")
        click("Neue Maßnahme")
        click("Ernährungsberatung")
        click("Speichern")
        assertEquals(ActivityKind.ERNAEHRUNG, data.activities.single().kind)
        shows("Ernährungsberatung", substring = true)

        click("Versorgung")
        click("Neue Versorgung")
        type("Sanitätshaus", "Sanitätshaus Mitte")
        click("Leggings")
        click("Maßblatt liegt vor")
        click("Speichern")
        with(data.orders.single()) { assertEquals(GarmentType.LEGGINGS, garment); assertTrue(measurementSheet) }
        shows("Sanitätshaus Mitte · Maßblatt")
        deleteFirst()
        assertTrue(data.orders.isEmpty())
        click("Rezepte")
        deleteFirst()
        assertTrue(data.prescriptions.isEmpty())
    }

    @Test
    fun pastDayIsDocumentedChangedAndDeleted() {
        startUnlocked()
        click("Lymphdrainage")
        click("Tage")
        val day = Dates.parse(Dates.today())!!.minusDays(3)
        // The date field takes dd.MM.yyyy, so three days back is typed in that form, while the
        // stored date is compared in ISO form.
        type("Datum", "%02d.%02d.%d".format(day.dayOfMonth, day.monthValue, day.year))
        click("Nein")
        click("Krankheit")
        click("Speichern")
        with(data.compressionDays.single()) { assertEquals(day.toString(), date); assertFalse(worn) }
        // Ändern reopens the day, and Zurück returns to the Ja/Nein question so the answer can be
        // switched to worn with 12 h.
        click("Ändern")
        click("Zurück")
        click("Ja")
        click("12 h")
        click("Speichern")
        with(data.compressionDays.single()) { assertTrue(worn); assertEquals(12.0, hours!!, 0.0) }
        // This Löschen is found by its text on the day form, unlike the icons that deleteFirst
        // clicks.
        click("Löschen")
        assertTrue(data.compressionDays.isEmpty())
    }
}
