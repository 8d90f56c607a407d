package de.meldador.app.data

/** Eine Zeile in der Checkliste. */
data class ChecklistItem(
    val title: String,
    val detail: String,
    val ampel: Ampel,
)
