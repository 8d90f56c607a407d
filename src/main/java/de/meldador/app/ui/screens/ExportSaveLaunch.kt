package de.meldador.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import de.meldador.app.data.LipoRepository
import java.io.File

/** Build the PDF and open the "save as" picker with a suggested file name. */
suspend fun exportSaveLaunch(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    context: Context,
    repo: LipoRepository,
    lastFile: MutableState<File?>,
    saveLauncher: ManagedActivityResultLauncher<String, Uri?>
) {
    // A null result means no PDF was built, so the picker is not opened. Only the suggested file
    // name goes to the launcher, and no bytes are written here.
    val file = buildPdf(busy, message, context, repo, lastFile)
    if (file != null) saveLauncher.launch(file.name)
}
