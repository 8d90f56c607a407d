/*
 * Serializable wrapper around one required Rectangle, encoded as a nested rectangle field.
 */
package de.meldador.app.ai

import kotlinx.serialization.Serializable

@Serializable
data class LocationRestriction(val rectangle: Rectangle)
