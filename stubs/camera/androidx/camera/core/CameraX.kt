/*
 * Stand-in for the device camera (CameraX is not served to this build): only the members that
 * CameraCaptureScreen and CameraCaptureDisposable call. "Taking a picture" writes a plain camera
 * frame (a solid colour per lens, with a lighter band) as a JPEG to the requested file.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.camera.view.PreviewView
import java.io.File
import java.util.concurrent.Executor

class CameraSelector private constructor(val lensFacing: Int) {
    class Builder {
        private var lens = LENS_FACING_BACK
        fun requireLensFacing(lensFacing: Int) = apply { lens = lensFacing }
        fun build() = CameraSelector(lens)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
    }
}

/** Base of the bindable use cases. */
abstract class UseCase {
    internal var boundLens: Int? = null
}

class Preview private constructor() : UseCase() {
    private var surface: PreviewView.SurfaceProvider? = null
    fun setSurfaceProvider(provider: PreviewView.SurfaceProvider) { surface = provider }

    class Builder { fun build() = Preview() }
}

class ImageCaptureException(message: String) : Exception(message)

class ImageCapture private constructor(val captureMode: Int) : UseCase() {
    class Builder {
        private var mode = CAPTURE_MODE_MINIMIZE_LATENCY
        fun setCaptureMode(captureMode: Int) = apply { mode = captureMode }
        fun build() = ImageCapture(mode)
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) { fun build() = OutputFileOptions(file) }
    }

    class OutputFileResults(val savedFile: File)

    interface OnImageSavedCallback {
        fun onImageSaved(output: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    /** Writes one frame of the bound lens to the file; unbound, it reports an error. */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val lens = boundLens
        val result = runCatching {
            checkNotNull(lens) { "Kamera nicht gebunden" }
            val frame = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
            Canvas(frame).apply {
                drawColor(if (lens == CameraSelector.LENS_FACING_BACK) Color.rgb(96, 112, 128) else Color.rgb(128, 104, 96))
                drawRect(0f, 280f, 480f, 360f, Paint().apply { color = Color.rgb(200, 200, 200) })
            }
            options.file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        executor.execute {
            result.fold(
                { callback.onImageSaved(OutputFileResults(options.file)) },
                { callback.onError(ImageCaptureException(it.message ?: "Aufnahme fehlgeschlagen")) },
            )
        }
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}
