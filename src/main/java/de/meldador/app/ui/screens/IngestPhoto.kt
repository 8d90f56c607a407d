package de.meldador.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import de.meldador.app.data.LipoRepository
import de.meldador.app.data.PhotoPose
import de.meldador.app.util.PhotoUtils
import java.time.LocalDateTime

/** Process and store the picked image, returning its file name or null on failure. */
fun ingestPhoto(
    context: Context,
    uri: Uri,
    repo: LipoRepository,
    time: LocalDateTime?,
    pose: MutableState<PhotoPose>,
    blur: MutableFloatState
): String? = runCatching {
    // A null time throws at !! and, like any processing failure, makes this return null. Pose and
    // blur are read at call time.
    PhotoUtils.processAndStore(
        context, uri, repo.photoDir, pose.value, blur.floatValue, time!!
    )
}.getOrNull()
