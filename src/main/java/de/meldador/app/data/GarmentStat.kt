package de.meldador.app.data

/** Wie oft ein Kleidungsstück getragen wurde. */
data class GarmentStat(
    val garment: GarmentType,
    val daysWorn: Int,
    val daysDocumented: Int,
    val percent: Int,
    val avgHours: Double?,
)
