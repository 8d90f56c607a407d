/*
 * Defines four serializable photo poses, each paired with a German label string.
 */
package de.meldador.app.data

import kotlinx.serialization.Serializable

/** Aufnahme-Ansicht eines Fotos. */
@Serializable
enum class PhotoPose(val label: String) {
    FRONT("Frontalansicht"),
    BACK("Rückansicht"),
    LEFT("Profil links"),
    RIGHT("Profil rechts"),
}
