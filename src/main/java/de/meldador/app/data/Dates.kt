/*
 * Converts between the ISO date strings held in stored data and dd.MM.yyyy display text, with
 * parse failures yielding null or the unchanged input.
 */
package de.meldador.app.data

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.format.DateTimeFormatter

/** Centralised date formatting — display dates use dd.MM.yyyy. */
object Dates {
    private val display = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    private val displayTime = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

    fun today(): String = LocalDate.now().toString()

    fun parse(iso: String): LocalDate? = runCatching { LocalDate.parse(iso) }.getOrNull()

    /**
     * An ISO yyyy-MM-dd value is reordered to dd.MM.yyyy, and text that does not parse is returned
     * as given.
     */
    fun fmt(iso: String): String = parse(iso)?.format(display) ?: iso

    fun fmt(d: LocalDate): String = d.format(display)

    fun fmtDateTime(isoDateTime: String): String = runCatching {
        LocalDateTime.parse(isoDateTime).format(displayTime)
    }.getOrDefault(isoDateTime)

    /**
     * Counts only whole elapsed years between the birth date and today, and gives null when the
     * birth date does not parse.
     */
    fun ageOf(birthIso: String): Int? = parse(birthIso)?.let { Period.between(it, LocalDate.now()).years }
}
