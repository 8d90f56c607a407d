/*
 * Builds the PDF, then offers it to other apps through a chooser wrapping an ACTION_SEND intent of
 * type application/pdf; when buildPdf returns null, no share sheet opens.
 */
package de.meldador.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import de.meldador.app.data.LipoRepository
import de.meldador.app.util.PhotoUtils
import java.io.File

/** Build the PDF and open the system share sheet for it. */
suspend fun exportShare(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    context: Context,
    repo: LipoRepository,
    lastFile: MutableState<File?>
) {
    val file = buildPdf(busy, message, context, repo, lastFile)
    if (file != null) {
        val uri = PhotoUtils.uriFor(context, file)
        // The read-permission flag lets whichever app the user picks read the URI returned by
        // PhotoUtils.uriFor.
        val send = Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, "MeldaDor Antragsdossier")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, "Dossier teilen"))
    }
}
