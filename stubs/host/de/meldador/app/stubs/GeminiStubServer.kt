/*
 * Stand-in for Gemini's generateContent endpoint on 127.0.0.1: a plain stand-in for a language model.
 * Its answer is made from the request (number of user turns, the last question quoted), with one
 * "thought" part that clients must leave out; a missing or wrong key gets Gemini's error envelope (400).
 */
package de.meldador.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class GeminiStubServer(private val acceptedKey: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Any model name under this prefix is accepted, unlike Gemini, which answers 404 for an
        // unknown model.
        createContext("/v1beta/models/") { ex -> ex.use { handle(it) } }
        start()
    }

    /** Base address to put into the system property `meldador.gemini.url`. */
    val url = "http://127.0.0.1:${server.address.port}"

    private fun handle(ex: HttpExchange) {
        val key = ex.requestHeaders.getFirst("x-goog-api-key")
            ?: ex.requestURI.query?.split('&')?.firstOrNull { it.startsWith("key=") }?.removePrefix("key=")
        if (ex.requestMethod != "POST" || !ex.requestURI.path.endsWith(":generateContent")) return reply(ex, 404, error(404, "Not found", "NOT_FOUND"))
        if (key != acceptedKey) return reply(ex, 400, error(400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT"))
        val request = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        // Only contents is read; systemInstruction and generationConfig are ignored here.
        val turns = request["contents"]?.jsonArray.orEmpty().map { it.jsonObject }
        val questions = turns.filter { it["role"]?.jsonPrimitive?.content == "user" }
        val last = questions.lastOrNull()?.get("parts")?.jsonArray.orEmpty()
            .joinToString(" ") { it.jsonObject["text"]?.jsonPrimitive?.content.orEmpty() }
        val answer = "Stand-in-Antwort auf Frage ${questions.size} (${turns.size} Beiträge im Verlauf): „$last“"
        reply(ex, 200, buildJsonObject {
            putJsonArray("candidates") {
                add(buildJsonObject {
                    putJsonObject("content") {
                        put("role", "model")
                        // The thought part is sent every time, whereas Gemini returns thought
                        // parts only when thinkingConfig sets includeThoughts.
                        put("parts", JsonArray(listOf(
                            buildJsonObject { put("text", "Überlege: ${last.length} Zeichen."); put("thought", true) },
                            buildJsonObject { put("text", answer) },
                        )))
                    }
                    put("finishReason", "STOP")
                })
            }
        }.toString())
    }

    private fun error(code: Int, message: String, status: String) = buildJsonObject {
        putJsonObject("error") { put("code", code); put("message", message); put("status", status) }
    }.toString()

    override fun close() = server.stop(0)
}

/** Writes a JSON reply. */
internal fun reply(ex: HttpExchange, code: Int, body: String) {
    val bytes = body.toByteArray()
    ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
}
