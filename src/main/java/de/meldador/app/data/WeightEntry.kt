/*
 * Serializable weight record; the id defaults to newId() when not supplied.
 */
package de.meldador.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WeightEntry(
    val id: String = newId(),
    val date: String,
    val kg: Double,
    val note: String = "",
)
