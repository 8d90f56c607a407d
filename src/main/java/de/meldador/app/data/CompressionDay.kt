package de.meldador.app.data

import kotlinx.serialization.Serializable

/** Ein Kompressionstag. Die Einzelangaben pro Kleidungsstück stecken in [items]. */
@Serializable
data class CompressionDay(
    val date: String,
    val worn: Boolean,                 // "Kompression getragen?"
    val hours: Double? = null,         // Ø-Stunden, wenn getragen
    val reason: String = "",          // Freitext, wenn nicht getragen
    val items: List<GarmentWear> = emptyList(),   // pro Kleidungsstück
) {
    companion object {
        /** Baut den Tag — aus den einzelnen Stücken abgeleitet. */
        fun fromItems(date: String, items: List<GarmentWear>): CompressionDay {
            // Only worn items with hours count, so 8 and 10 hours plus one worn item without hours
            // average to 9.0.
            val hrs = items.filter { it.worn }.mapNotNull { it.hours }
            // An empty list's average() is NaN, so null is stored instead.
            val avg = if (hrs.isEmpty()) null else hrs.average()
            val reason = items.filter { !it.worn }
                .joinToString("; ") { it.type.short + if (it.reason.isBlank()) "" else ": ${it.reason}" }
            // getragen nur, wenn es Stücke gibt und alle getragen wurden
            val allWorn = items.isNotEmpty() && items.all { it.worn }
            // The average can be set even when the day is not worn, since one unworn item clears
            // the worn flag.
            return CompressionDay(date, allWorn, avg, reason, items)
        }
    }
}
