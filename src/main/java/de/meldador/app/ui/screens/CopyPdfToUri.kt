package de.meldador.app.ui.screens

import android.content.Context
import android.net.Uri
import java.io.File

/** Copy the PDF bytes to the destination chosen in the save dialog. */
fun copyPdfToUri(context: Context, uri: Uri, file: File): Boolean =
    runCatching {
        // A null stream throws at !!, so it yields false, like any I/O error.
        context.contentResolver.openOutputStream(uri)!!.use { out ->
            file.inputStream().use { it.copyTo(out) }
        }
    }.isSuccess
