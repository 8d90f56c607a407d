package de.meldador.app.data

import kotlinx.serialization.Serializable

/** Metadaten einer Verlaufsfoto-Aufnahme. */
@Serializable
data class PhotoEntry(
    val id: String = newId(),
    val date: String,
    val timestamp: String,
    val pose: PhotoPose,
    val fileName: String,
    val note: String = "",
)
