/*
 * Posts the query as JSON to the searchText endpoint on the IO dispatcher, sending the API key and
 * field mask as headers. Each element of the response's places array becomes a PlaceResult with
 * source set to Google Places; any exception, including a non-2xx status, yields an empty list.
 */
package de.meldador.app.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Bounding box around Germany: PlacesTextQuery's default rectangle, which every search sends.

internal const val DE_LAT_MIN = 47.27
internal const val DE_LAT_MAX = 55.06
internal const val DE_LON_MIN = 5.87
internal const val DE_LON_MAX = 15.04

/** Places-Textsuche (searchText); die Basisadresse ist die System-Property `meldador.places.url`. */
object PlaceSearch {
    /**
     * Only these response fields are read below.
     */
    private const val FIELDS = "places.displayName,places.formattedAddress,places.nationalPhoneNumber," +
        "places.websiteUri,places.primaryTypeDisplayName"

    /**
     * Read on every access, so changing the property affects the next search.
     */
    val baseUrl: String get() = System.getProperty("meldador.places.url", "https://places.googleapis.com")

    /** Treffer innerhalb Deutschlands; bei jedem Fehler eine leere Liste. */
    suspend fun search(query: String, apiKey: String): List<PlaceResult> = withContext(Dispatchers.IO) {
        runCatching {
            val body = GeminiClient.json.encodeToString(PlacesTextQuery.serializer(), PlacesTextQuery(query))
            val (code, text) = postJson("$baseUrl/v1/places:searchText", mapOf("X-Goog-Api-Key" to apiKey, "X-Goog-FieldMask" to FIELDS), body)
            // A non-2xx status throws here and ends as an empty list.
            check(code in 200..299)
            // A body without a places key gives an empty list.
            val places = GeminiClient.json.parseToJsonElement(text).jsonObject["places"]?.jsonArray.orEmpty()
            places.map { el ->
                val p = el.jsonObject
                fun str(key: String) = p[key]?.jsonPrimitive?.contentOrNull ?: ""
                // Localized fields are objects whose text field holds the string.
                fun localized(key: String) = p[key]?.jsonObject?.get("text")?.jsonPrimitive?.contentOrNull ?: ""
                PlaceResult(localized("displayName"), str("formattedAddress"), str("nationalPhoneNumber"),
                    str("websiteUri"), localized("primaryTypeDisplayName"), "Google Places")
            }
        }.getOrElse { emptyList() }
    }
}
