/*
 * Lists three lipoedema stages, each with a display label and a description; serialization stores
 * the constant name, so renaming a constant breaks saved data.
 */
package de.meldador.app.data

import kotlinx.serialization.Serializable

/**
 * Stadien des Lipödems mit Kurzbeschreibung.
 */
@Serializable
enum class LipoedemStage(val label: String, val description: String) {
    I("Stadium I",
        "Glatte Hautoberfläche, gleichmäßig verdickte Unterhaut, feinknotige Fettstruktur"),
    II("Stadium II",
        "Unebene, wellige Hautoberfläche, grobknotige Fettstruktur"),
    III("Stadium III",
        "Deutliche Umfangsvermehrung mit überhängenden Gewebeanteilen (Wammenbildung)")
}
