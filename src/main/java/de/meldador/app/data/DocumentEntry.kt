package de.meldador.app.data

import kotlinx.serialization.Serializable

/**
 * Ein hochgeladenes Dokument. [fileName] ist der Dateiname bzw. Pfad der
 * gespeicherten Datei.
 */
@Serializable
data class DocumentEntry(
    val id: String = newId(),
    val date: String,
    val category: DocCategory,
    val title: String,
    val fileName: String,
    val mimeType: String = "application/pdf",
    val note: String = "",
)
