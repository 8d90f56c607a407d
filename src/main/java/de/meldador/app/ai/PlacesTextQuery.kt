package de.meldador.app.ai

import kotlinx.serialization.Serializable

/**
 * Request body for a places text search, restricted by default to a box around Germany.
 */
@Serializable
data class PlacesTextQuery(
    val textQuery: String,
    val languageCode: String = "de",
    val regionCode: String = "DE",
    val maxResultCount: Int = 6,
    val locationRestriction: LocationRestriction = LocationRestriction(
        Rectangle(
            low = LatLng(latitude = DE_LAT_MIN, longitude = DE_LON_MIN),
            high = LatLng(latitude = DE_LAT_MAX, longitude = DE_LON_MAX),
        ),
    ),
)
