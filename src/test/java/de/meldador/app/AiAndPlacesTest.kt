/*
 * UI tests for the assistant chat and the practice search. Each runs against a local stub server
 * created with the key it accepts. The URL of each server goes into a system property while the
 * test instance is being constructed. The helpers wait on visible text, or push the test clock
 * forward in steps so that searches running off the main thread can finish.
 */
package de.meldador.app

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithContentDescription
import de.meldador.app.stubs.GeminiStubServer
import de.meldador.app.stubs.PlacesStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AiAndPlacesTest : AppTest() {
    /**
     * These run as field initializers, so the properties are set before any test method starts the
     * app.
     */
    private val gemini = GeminiStubServer("g-key").also { System.setProperty("meldador.gemini.url", it.url) }
    private val places = PlacesStubServer("p-key").also { System.setProperty("meldador.places.url", it.url) }

    @After fun stop() { gemini.close(); places.close() }

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * Polls for up to 10 s until some node contains the text t as a substring.
     */
    private fun await(t: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Gives a search that is still under way a second; requests and answers travel off the main thread. */
    private fun settle() = repeat(10) { Thread.sleep(100); rule.mainClock.advanceTimeBy(100); rule.waitForIdle() }

    /**
     * onNode needs exactly one editable node on screen; with none or several, the replace fails.
     */
    private fun ask(question: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(question)
        clickIcon("Senden")
    }

    @Test
    fun answersMadeFromTheQuestionsAppearInOrderAndSurviveNavigation() {
        // The stored key matches the one the Gemini stub was created with.
        startUnlocked { it.copy(settings = it.settings.copy(geminiApiKey = "g-key")) }
        click("KI-Assistentin fragen")
        // Whitespace-only input must leave chatHistory empty.
        ask("   ")
        assertTrue(app.chatHistory.isEmpty()) // a blank message sends nothing
        ask("Was ist ein Lipödem?")
        await("Stand-in-Antwort auf Frage 1")
        ask("Wie lange muss ich Kompression tragen?")
        // The awaited answer counts three history turns, so the second request has to carry the
        // first exchange along with the new question.
        await("Stand-in-Antwort auf Frage 2 (3 Beiträge im Verlauf): „Wie lange muss ich Kompression tragen?“")
        text("Überlege", substring = true).assertDoesNotExist() // thought parts are left out
        // Leaving and reopening the assistant must show the kept history, not an empty chat.
        clickIcon("Zurück")
        click("KI-Assistentin fragen")
        val texts = screenTexts(rule)
        // indexOfFirst gives -1 for a missing text. The separate -1 check matters because a list
        // such as [-1, 3, 5, 7] would still pass as sorted.
        val order = listOf("Was ist ein Lipödem?", "Stand-in-Antwort auf Frage 1", "Wie lange muss ich", "Stand-in-Antwort auf Frage 2").map { q -> texts.indexOfFirst { it.startsWith(q) } }
        assertEquals(order.sorted(), order)
        assertTrue(-1 !in order)
    }

    @Test
    fun withoutKeyNothingIsSentAndAWrongKeyShowsTheServersMessage() {
        startUnlocked()
        click("KI-Assistentin fragen")
        shows("Bitte im Profil einen Gemini API Key eintragen", substring = true)
        rule.onNodeWithContentDescription("Senden").assertIsNotEnabled()
        assertTrue(app.chatHistory.isEmpty())
        // The key is changed in the repository directly. The stub accepts only g-key, so the
        // server's error text has to appear in the chat.
        repo.update { it.copy(settings = it.settings.copy(geminiApiKey = "falsch")) }
        ask("Hallo?")
        await("API key not valid")
    }

    @Test
    fun practiceSearchFillsNameSpecialtyAndContactButKeepsATypedSpecialty() {
        // Empty doctor fields let a chosen result fill name, specialty and contact.
        startUnlocked { it.copy(profile = it.profile.copy(doctorName = "", doctorSpecialty = "", doctorContact = ""), settings = it.settings.copy(placesApiKey = "p-key")) }
        clickIcon("Profil")
        type("Praxis / Arzt", "Lindner")
        await("Praxis Dr. Anna Lindner")
        text("Praxis Dr. Lindner Wien").assertDoesNotExist() // outside the Germany box
        click("Praxis Dr. Anna Lindner")
        field("Fachrichtung").assert(hasText("Phlebologie"))
        field("Kontakt der Praxis").assert(hasText("Lindenstraße 12, 50674 Köln · 0221 123456"))
        // A specialty typed by hand must survive picking a different result afterwards.
        type("Fachrichtung", "Gefäßchirurgie")
        type("Praxis / Arzt", "Lipödem Zentrum")
        await("Lipödem-Zentrum Rhein")
        click("Lipödem-Zentrum Rhein")
        field("Fachrichtung").assert(hasText("Gefäßchirurgie"))
        click("Profil speichern")
        assertEquals("Lipödem-Zentrum Rhein", data.profile.doctorName)
        assertEquals("Gefäßchirurgie", data.profile.doctorSpecialty)
    }

    @Test
    fun umlautWordsMatchWholeAndWithoutKeyNothingIsSent() {
        startUnlocked { it.copy(settings = it.settings.copy(placesApiKey = "p-key")) }
        clickIcon("Profil")
        settle()
        // Opening the profile with a stored doctor must not start a search.
        assertEquals(0, places.requests) // the stored doctor is not searched again
        val others = listOf("Praxis Dr. Anna Lindner", "Lipödem-Zentrum Rhein", "Dermatologie Hansen", "Lymphologie Berlin Mitte", "Physiotherapie Lymphfluss")
        type("Praxis / Arzt", "Gefäß")
        await("Gefäßpraxis am Markt")
        others.forEach { text(it).assertDoesNotExist() }
        // "Bär" should match whole words only, so its request, the second one, returns none of the
        // earlier results.
        type("Praxis / Arzt", "Bär")
        // The test clock moves on with every poll, so the delayed search request can fire.
        rule.waitUntil(5_000) { rule.mainClock.advanceTimeBy(100); places.requests == 2 }
        settle()
        (others + "Gefäßpraxis am Markt").forEach { text(it).assertDoesNotExist() }
        // With the key cleared, typing must not send anything, and the count stays at 2.
        repo.update { it.copy(settings = it.settings.copy(placesApiKey = "")) }
        rule.waitForIdle()
        type("Praxis / Arzt", "Lindner")
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
        assertEquals(2, places.requests)
    }
}
