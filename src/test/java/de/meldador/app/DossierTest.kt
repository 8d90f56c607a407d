/*
 * UI tests for the document and dossier screen, run under Robolectric. Picking files is simulated
 * by answering the started activity with a URI from PhotoUtils.uriFor. Viewing, sharing and
 * printing are checked through the recorded intents and the print jobs that ShadowPrintManager
 * keeps. seedDossier fills the repository and copies the photo and document files into the
 * repository folders, so the PDF build has real images to embed.
 */
package de.meldador.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import de.meldador.app.data.Ampel
import de.meldador.app.data.Analysis
import de.meldador.app.data.Circumference
import de.meldador.app.data.CompressionDay
import de.meldador.app.data.DocCategory
import de.meldador.app.data.DocumentEntry
import de.meldador.app.data.MldSession
import de.meldador.app.data.PainEntry
import de.meldador.app.data.PhotoEntry
import de.meldador.app.data.PhotoPose
import de.meldador.app.data.WeightEntry
import de.meldador.app.stubs.ShadowPrintManager
import de.meldador.app.util.PhotoUtils
import org.apache.pdfbox.Loader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

class DossierTest : AppTest() {
    /**
     * The getter fetches a new shadow of the current activity on every use.
     */
    private val shadow get() = shadowOf(rule.activity)

    /**
     * addIndex selects which "Hinzufügen" button, and so which category. The next started activity
     * gets RESULT_OK with the URI, as if a file had been picked.
     */
    private fun pick(addIndex: Int, uri: Uri) {
        rule.onAllNodesWithText("Hinzufügen")[addIndex].scrolled().performClick()
        rule.waitForIdle()
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    /**
     * A 300×400 PNG in a single colour, written under cache/export, where these tests obtain
     * FileProvider URIs for files.
     */
    private fun picture(name: String) = File(app.cacheDir, "export/$name").apply {
        parentFile!!.mkdirs()
        val b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 90)) }
        outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun documentsAreImportedListedOpenedAndDeleted() {
        startUnlocked()
        click("Foto")
        // The smallest text that still starts and ends like a PDF, enough to check the stored type
        // and bytes.
        val pdf = File(app.cacheDir, "export/befund.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4\n%%EOF\n") }
        type("Titel (optional)", "Erstbefund Dr. Lindner")
        type("Notiz (optional)", "Original bei der Kasse")
        // Button 0 files under FACHARZT and button 3 under SANITAETSHAUS, as the assertions below
        // confirm.
        pick(0, PhotoUtils.uriFor(app, pdf))
        rule.waitUntil(5_000) { data.documents.size == 1 }
        pick(3, PhotoUtils.uriFor(app, picture("rechnung.png")))
        rule.waitUntil(5_000) { data.documents.size == 2 }
        shows("Abgelegt unter „Maßblatt / Rechnung Sanitätshaus“: rechnung.png")
        val byCat = data.documents.associateBy { it.category }
        assertEquals("Erstbefund Dr. Lindner", byCat[DocCategory.FACHARZT]!!.title)
        assertEquals("application/pdf", byCat[DocCategory.FACHARZT]!!.mimeType)
        assertEquals("rechnung.png", byCat[DocCategory.SANITAETSHAUS]!!.title)
        assertEquals("image/png", byCat[DocCategory.SANITAETSHAUS]!!.mimeType)
        // With one document in each category, both checklist lines turn green.
        val checks = Analysis.checklist(data).associateBy { it.title }
        assertEquals(Ampel.GRUEN, checks[DocCategory.FACHARZT.label]!!.ampel)
        assertEquals(Ampel.GRUEN, checks[DocCategory.SANITAETSHAUS.label]!!.ampel)

        // The file is never created, so the import fails, shows a message and adds nothing.
        pick(1, PhotoUtils.uriFor(app, File(app.cacheDir, "export/fehlt.pdf")))
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Datei konnte nicht übernommen werden.")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(2, data.documents.size)

        click("Erstbefund Dr. Lindner")
        val view = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The viewer URI must serve the same bytes as the imported file.
        assertArrayEquals(pdf.readBytes(), app.contentResolver.openInputStream(view.data!!)!!.readBytes())

        val stored = File(repo.docDir, byCat[DocCategory.FACHARZT]!!.fileName)
        assertTrue(stored.exists())
        rule.onAllNodesWithContentDescription("Löschen")[0].scrolled().performClick()
        rule.waitForIdle()
        // Deleting the entry also removes its stored file.
        assertFalse(stored.exists())
        assertEquals(listOf(DocCategory.SANITAETSHAUS), data.documents.map { it.category })
    }

    private fun seedDossier() {
        val photo = picture("front.png")
        startUnlocked { d ->
            val start = d.profile.therapyStartDate
            // Twenty consecutive days from the therapy start. Day 3 is a day without compression,
            // with a reason; every other day has 9 hours.
            val days = (0 until 20).map { i -> java.time.LocalDate.parse(start).plusDays(i.toLong()).toString() }
            d.copy(
                compressionDays = days.mapIndexed { i, day -> if (i == 3) CompressionDay(day, false, reason = "Hitze") else CompressionDay(day, true, 9.0) },
                mldSessions = days.filterIndexed { i, _ -> i % 7 == 0 }.map { MldSession(date = it, practice = "Lymphpraxis", durationMin = 45) },
                weights = days.filterIndexed { i, _ -> i % 7 == 0 }.map { WeightEntry(date = it, kg = 79.5) },
                circumferences = listOf(Circumference(date = days[0], waist = 82.0, hip = 110.0, thighUpperL = 68.0), Circumference(date = days[14], waist = 81.0, hip = 108.0, thighUpperL = 66.5)),
                pains = days.filterIndexed { i, _ -> i % 5 == 0 }.map { PainEntry(date = it, pressurePain = 6, heaviness = 5, restPain = 2, symptoms = listOf("Spannungsgefühl")) },
                photos = listOf(PhotoEntry(date = days[1], timestamp = "${days[1]}T10:00", pose = PhotoPose.FRONT, fileName = "front.png")),
                documents = listOf(DocumentEntry(date = days[2], category = DocCategory.SANITAETSHAUS, title = "Maßblatt", fileName = "mass.png", mimeType = "image/png")),
            )
        }
        // The file names must match the fileName values of the seeded entries, or the dossier has
        // no image to embed.
        photo.copyTo(File(repo.photoDir, "front.png"))
        picture("mass.png").copyTo(File(repo.docDir, "mass.png"))
        click("Foto")
    }

    /**
     * Building the PDF can take long, so this waits up to 60 s.
     */
    private fun awaitMessage(t: String) = rule.waitUntil(60_000) { rule.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun dossierIsBuiltAndSavedSharedAndPrinted() {
        seedDossier()
        click("Speichern")
        awaitMessage("PDF erstellt")
        val request = shadow.peekNextStartedActivityForResult().intent
        // Speichern asks for a save target via ACTION_CREATE_DOCUMENT. The test answers with a
        // plain file URI.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        val target = File(app.filesDir, "gespeichert.pdf")
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        awaitMessage("PDF gespeichert.")
        // Exactly one built dossier may exist in the cache, and the saved copy must match it byte
        // for byte.
        val built = File(app.cacheDir, "export").listFiles { f -> f.name.startsWith("MeldaDor_Antragsdossier_") }!!.single()
        assertArrayEquals(built.readBytes(), target.readBytes())
        Loader.loadPDF(target).use { doc -> assertTrue("pages: ${doc.numberOfPages}", doc.numberOfPages >= 4) }
        // If the dossier system property is set, the PDF is also copied to that path.
        System.getProperty("dossier")?.let { target.copyTo(File(it), overwrite = true) }

        click("Teilen")
        rule.waitUntil(60_000) { shadow.peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // Sharing wraps the send intent in a chooser, and the real intent sits in EXTRA_INTENT.
        val send = shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        assertArrayEquals(built.readBytes(), app.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.readBytes())

        click("Drucken")
        rule.waitUntil(60_000) { ShadowPrintManager.jobs.isNotEmpty() }
        // The print job has to carry the fixed job name and the same bytes as the built file.
        val (name, bytes) = ShadowPrintManager.jobs.single()
        assertEquals("MeldaDor Antragsdossier", name)
        assertArrayEquals(built.readBytes(), bytes)
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-xhdpi")
    fun exportButtonsKeepTheirWordsWholeOnANarrowScreen() {
        startUnlocked()
        click("Foto")
        for (label in listOf("Teilen", "Drucken", "Speichern")) {
            val layouts = mutableListOf<TextLayoutResult>()
            text(label).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
            // Each label must lay out on a single line, so no word gets split.
            assertEquals(label, 1, layouts.single().lineCount)
        }
    }
}
