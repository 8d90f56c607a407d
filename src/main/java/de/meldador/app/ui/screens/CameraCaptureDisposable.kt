/*
 * Supplies the cleanup step of a Compose DisposableEffect for camera use.
 */
package de.meldador.app.ui.screens

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult

/** Löst beim Verlassen des Kamera-Bildschirms alle CameraX-Bindungen. */
private class CameraCaptureDisposable(
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows any failure here, and get() waits for the provider future to
        // complete.
        runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
    }
}
