package de.meldador.app.data

import kotlinx.serialization.Serializable

/**
 * Angabe, ob ein Kleidungsstück getragen wurde.
 *
 * `hours` = Tragezeit in Stunden (optional, sonst `null`).
 * [reason] enthält einen optionalen Grund als Freitext.
 */
@Serializable
data class GarmentWear(
    val type: GarmentType,
    val worn: Boolean,
    val hours: Double? = null,
    val reason: String = ""
)
