/*
 * Categories for an ActivityEntry, each with a display label; serialization stores the constant
 * name, so renaming a constant breaks saved entries.
 */
package de.meldador.app.data

import kotlinx.serialization.Serializable

@Serializable
enum class ActivityKind(val label: String) {
    BEWEGUNG("Bewegung / Sport"),
    AQUAFITNESS("Aquafitness"),
    ENTSTAUUNG("Entstauungsgymnastik"),
    ERNAEHRUNG("Ernährungsberatung"),
    HAUTPFLEGE("Hautpflege"),
    SONSTIGES("Sonstiges"),
}
