package de.meldador.app.ai

import kotlinx.serialization.Serializable

/**
 * The rectangle field has no default, so decoding requires a rectangle key.
 */
@Serializable
private data class LocationRestriction(val rectangle: Rectangle)
