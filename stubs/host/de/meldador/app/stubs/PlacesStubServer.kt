/*
 * Stand-in for the Places text search endpoint (POST /v1/places:searchText) on 127.0.0.1: a working
 * replacement that searches the practices in practices.json (beside this file) for all words of
 * textQuery, keeps those inside locationRestriction's rectangle and returns at most maxResultCount.
 * A request without the accepted key gets the error envelope (403).
 */
package de.meldador.app.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class PlacesStubServer(private val acceptedKey: String) : AutoCloseable {
    private val practices: List<JsonObject> = Json.parseToJsonElement(
        checkNotNull(javaClass.getResource("/practices.json")).readText(),
    ).jsonArray.map { it.jsonObject }

    /** Number of searches answered, so a run can tell that nothing was sent. */
    @Volatile var requests = 0
        private set

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/places:searchText") { ex ->
            ex.use {
                requests++
                if (ex.requestHeaders.getFirst("X-Goog-Api-Key") != acceptedKey) {
                    return@use reply(ex, 403, buildJsonObject {
                        putJsonObject("error") { put("code", 403); put("message", "The request is missing a valid API key."); put("status", "PERMISSION_DENIED") }
                    }.toString())
                }
                // No X-Goog-FieldMask header is needed and no field mask is applied, so each place
                // gets the same five fields, unlike the Places API, which rejects a text search
                // without a field mask.
                reply(ex, 200, search(Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject))
            }
        }
        start()
    }

    /** Base address to put into the system property `meldador.places.url`. */
    val url = "http://127.0.0.1:${server.address.port}"

    private fun search(q: JsonObject): String {
        val words = q["textQuery"]!!.jsonPrimitive.content.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        val max = q["maxResultCount"]?.jsonPrimitive?.int ?: 20
        val rect = q["locationRestriction"]?.jsonObject?.get("rectangle")?.jsonObject
        fun corner(name: String, coord: String) = rect!![name]!!.jsonObject[coord]!!.jsonPrimitive.double
        val hits = practices.filter { p ->
            val text = listOf("name", "address", "type").joinToString(" ") { p[it]!!.jsonPrimitive.content }.lowercase()
            val lat = p["lat"]!!.jsonPrimitive.double
            val lng = p["lng"]!!.jsonPrimitive.double
            words.all { it in text } && (rect == null ||
                lat in corner("low", "latitude")..corner("high", "latitude") && lng in corner("low", "longitude")..corner("high", "longitude"))
        }.take(max)
        return buildJsonObject {
            putJsonArray("places") {
                hits.forEach { p ->
                    add(buildJsonObject {
                        putJsonObject("displayName") { put("text", p["name"]!!.jsonPrimitive.content); put("languageCode", "de") }
                        put("formattedAddress", p["address"]!!.jsonPrimitive.content)
                        put("nationalPhoneNumber", p["phone"]!!.jsonPrimitive.content)
                        put("websiteUri", p["website"]!!.jsonPrimitive.content)
                        putJsonObject("primaryTypeDisplayName") { put("text", p["type"]!!.jsonPrimitive.content); put("languageCode", "de") }
                    })
                }
            }
        }.toString()
    }

    override fun close() = server.stop(0)
}
