package de.meldador.app.data

import kotlinx.serialization.Serializable

/**
 * Eine MLD-(Lymphdrainage-)Sitzung.
 */
@Serializable
data class MldSession(
    val id: String = newId(),
    val date: String,
    val practice: String = "",
    val durationMin: Int = 45,        // Minuten (Default 45)
    val note: String = ""             // optionale Notiz
)
