/*
 * Imports a file the user picked as a new document. On the given scope, it reads the MIME type and
 * display name, picks an extension, and copies the content on the IO dispatcher into
 * repository.docDir under a timestamp-based file name. Only after a successful copy does it add a
 * DocumentEntry built from the category, title and note states held by the form. It then clears
 * title and note and reports the result through message.
 */
package de.meldador.app.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import de.meldador.app.data.Dates
import de.meldador.app.data.DocCategory
import de.meldador.app.data.DocumentEntry
import de.meldador.app.data.LipoRepository

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Beleg-Import: kopiert die gewählte Datei in das Beleg-Verzeichnis des Repositorys und
 * legt den Eintrag an. Titel leer → Dateiname.
 */
internal fun DocumentImport(
    scope: CoroutineScope,
    context: Context,
    uri: Uri,
    repository: LipoRepository,
    message: MutableState<String?>,
    category: MutableState<DocCategory>,
    title: MutableState<String>,
    note: MutableState<String>,
) {
    scope.launch {
        // A missing type falls back to the generic binary type, which then takes the else branch
        // below.
        val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
        val name = queryDisplayName(context, uri) ?: "Dokument"
        val ext = when {
            mime == "application/pdf" -> "pdf"
            // substringAfterLast returns its default when the name has no dot. So an image
            // "scan.png" gives "png", an image named "Foto" gives "jpg", and a non-image "Vertrag"
            // gives "bin".
            mime.startsWith("image/") -> name.substringAfterLast('.', "jpg")
            else -> name.substringAfterLast('.', "bin")
        }
        val file = "doc_${System.currentTimeMillis()}.$ext"
        val ok = withContext(Dispatchers.IO) {
            // runCatching turns any failure, including a null stream hitting the !!, into ok =
            // false instead of an exception.
            runCatching {
                context.contentResolver.openInputStream(uri)!!.use { ins ->
                    FileOutputStream(File(repository.docDir, file)).use { outs -> ins.copyTo(outs) }
                }
            }.isSuccess
        }
        // On failure no entry is added and the form fields keep their values.
        if (!ok) {
            message.value = "Datei konnte nicht übernommen werden."
        } else {
            repository.addDocument(
                DocumentEntry(
                    date = Dates.today(),
                    category = category.value,
                    title = title.value.ifBlank { name },
                    fileName = file,
                    mimeType = mime,
                    note = note.value,
                ),
            )
            // Only title and note are reset, so the chosen category stays selected. The message
            // shows the original display name, not the entered title.
            title.value = ""
            note.value = ""
            message.value = "Abgelegt unter „${category.value.label}“: $name"
        }
    }
}
