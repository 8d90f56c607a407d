/*
 * Serializable pair of LatLng corners named low and high, both required when decoding since
 * neither has a default.
 */
package de.meldador.app.ai

import kotlinx.serialization.Serializable

@Serializable
data class Rectangle(val low: LatLng, val high: LatLng)
