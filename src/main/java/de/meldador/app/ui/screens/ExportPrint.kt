/*
 * Builds the PDF with buildPdf and hands it to printPdf only when a file comes back; a null result
 * means nothing is printed.
 */
package de.meldador.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import de.meldador.app.data.LipoRepository
import java.io.File

/** Build the PDF and print it. */
suspend fun exportPrint(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    context: Context,
    repo: LipoRepository,
    lastFile: MutableState<File?>
) {
    val file = buildPdf(busy, message, context, repo, lastFile)
    if (file != null) printPdf(context, file)
}
