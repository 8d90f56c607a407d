package de.meldador.app.data

import kotlinx.serialization.Serializable

/** A compression-garment order (Kompressionsverordnung). */
@Serializable
data class CompressionOrder(
    val id: String = newId(),
    val orderDate: String,                 // ISO yyyy-MM-dd
    val supplier: String = "",             // Sanitätshaus
    val garment: GarmentType? = null,
    val description: String = "",          // e.g. "KKL II, Glanzfaden 40"
    val measurementSheet: Boolean = false,
    val nextChangeDate: String = "",       // ISO, optional
    val note: String = "",
)
