/*
 * Affected body regions, each with a display label.
 */
package de.meldador.app.data

import kotlinx.serialization.Serializable

/** Betroffene Körperregionen. */
@Serializable
enum class Localization(val label: String) {
    BEINE("Beine"),
    ARME("Arme"),
    /**
     * Both regions together form their own constant rather than a combination.
     */
    BEINE_UND_ARME("Beine und Arme")
}
