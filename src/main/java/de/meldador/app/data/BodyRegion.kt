/*
 * Body regions with display labels; serialization stores each by constant name.
 */
package de.meldador.app.data

import kotlinx.serialization.Serializable

@Serializable
enum class BodyRegion(val label: String) {
    BEINE("Beine"),
    ARME("Arme"),
}
