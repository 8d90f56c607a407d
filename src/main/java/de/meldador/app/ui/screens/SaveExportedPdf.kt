package de.meldador.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copy the generated PDF to the chosen destination and report the outcome. */
suspend fun saveExportedPdf(
    context: Context,
    uri: Uri,
    file: File,
    message: MutableState<String>
) {
    // The copy runs on the IO dispatcher. The message is set only after it finishes.
    val saved = withContext(Dispatchers.IO) { copyPdfToUri(context, uri, file) }
    message.value =
        if (saved) "PDF gespeichert." else "Speichern fehlgeschlagen."
}
