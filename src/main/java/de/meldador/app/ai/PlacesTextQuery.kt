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
            low = LatLng(latitude = 47.27, longitude = 5.87),
            high = LatLng(latitude = 55.06, longitude = 15.04),
        ),
    ),
)
