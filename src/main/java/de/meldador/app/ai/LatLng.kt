/*
 * Serializable coordinate pair whose latitude and longitude are both required, with no defaults.
 */
package de.meldador.app.ai

import kotlinx.serialization.Serializable

@Serializable
data class LatLng(val latitude: Double, val longitude: Double)
