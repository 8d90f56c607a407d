package de.meldador.app.ai

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** Client für Geminis generateContent; die Basisadresse ist die System-Property `meldador.gemini.url`. */
object GeminiClient {
    private const val MODEL = "gemini-2.5-flash"
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private const val SYSTEM = "Du bist die KI-Assistentin der App MeldaDor. Du beantwortest Fragen zu Lipödem, " +
        "konservativer Therapie (Kompression, Lymphdrainage, Bewegung, Ernährung), Liposuktion und dem Antrag " +
        "bei der Krankenkasse nach der G-BA-Richtlinie. Antworte auf Deutsch, sachlich und verständlich, und " +
        "weise darauf hin, dass deine Antworten keine ärztliche Beratung ersetzen."

    val baseUrl: String get() = System.getProperty("meldador.gemini.url", "https://generativelanguage.googleapis.com")

    /** Schickt den Verlauf und liefert den Antworttext ohne Gedanken-Teile, sonst einen Fehler mit Meldung. */
    suspend fun generate(apiKey: String, history: List<ChatMessage>): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            require(apiKey.isNotBlank()) { "Bitte im Profil einen Gemini API Key eintragen." }
            val request = GenerateRequest(
                systemInstruction = Content(parts = listOf(Part(SYSTEM))),
                contents = history.map { Content(if (it.fromUser) "user" else "model", listOf(Part(it.text))) },
            )
            val (code, body) = postJson(
                "$baseUrl/v1beta/models/$MODEL:generateContent", mapOf("x-goog-api-key" to apiKey),
                json.encodeToString(GenerateRequest.serializer(), request),
            )
            if (code !in 200..299) {
                error(runCatching { json.decodeFromString(ErrorEnvelope.serializer(), body).error.message }.getOrNull()
                    ?.ifBlank { null } ?: "HTTP $code")
            }
            val response = json.decodeFromString(GenerateResponse.serializer(), body)
            val text = response.candidates.firstOrNull()?.content?.parts.orEmpty().filterNot { it.thought }.joinToString("") { it.text }
            response.promptFeedback?.blockReason?.takeIf { text.isBlank() }?.let { error("Anfrage blockiert: $it") }
            text.ifBlank { error("Keine Antwort erhalten.") }
        }
    }
}

/** Der Schlüssel aus den Einstellungen, sonst [buildKey] aus dem Build, falls dort kein Platzhalter steht. */
fun apiKeyOf(settingsKey: String, buildKey: String): String =
    settingsKey.ifBlank { buildKey.takeUnless { it.startsWith("YOUR_") } ?: "" }

/** POST mit JSON-Body; liefert Statuscode und Antworttext (auch bei Fehlern). */
internal fun postJson(url: String, headers: Map<String, String>, body: String): Pair<Int, String> {
    val c = URL(url).openConnection() as HttpURLConnection
    try {
        c.requestMethod = "POST"
        c.doOutput = true
        c.connectTimeout = 15_000
        c.readTimeout = 60_000
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        c.outputStream.use { it.write(body.toByteArray()) }
        val code = c.responseCode
        val text = (if (code >= 400) c.errorStream else c.inputStream)?.use { it.readBytes().decodeToString() } ?: ""
        return code to text
    } finally {
        c.disconnect()
    }
}
