package de.meldador.app.data

import kotlinx.serialization.Serializable

/** Eintrag im Bewegungs-/Aktivitäts-Tagebuch. */
@Serializable
data class ActivityEntry(
    val id: String = newId(),
    val date: String,
    val kind: ActivityKind = ActivityKind.BEWEGUNG,
    val durationMin: Int = 30,
    val note: String = "",
)
