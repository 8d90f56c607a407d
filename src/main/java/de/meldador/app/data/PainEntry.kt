package de.meldador.app.data

import kotlinx.serialization.Serializable

/**
 * Eine Erfassung pro Datum: 3 Schmerz-Skalen + Symptome (Liste) + Alltagseinschraenkung.
 * Felder, die ein Nutzer nicht ausfuellt, bleiben 0/leer.
 */
@Serializable
data class PainEntry(
    val id: String = newId(),
    val date: String,
    val pressurePain: Int = 0,
    val heaviness: Int = 0,
    val restPain: Int = 0,
    val symptoms: List<String> = emptyList(),
    // Alltagseinschraenkung
    val limitWork: Int = 0,
    val limitSleep: Int = 0,
    val limitSport: Int = 0,
    val limitMobility: Int = 0,
    val note: String = ""
)
