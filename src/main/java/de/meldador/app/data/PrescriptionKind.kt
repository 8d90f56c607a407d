/*
 * Serializable prescription categories, each with a German display label.
 */
package de.meldador.app.data

import kotlinx.serialization.Serializable

@Serializable
enum class PrescriptionKind(val label: String) {
    MLD("Manuelle Lymphdrainage"),
    KOMPRESSION("Kompression"),
    SONSTIGES("Sonstiges"),
}
