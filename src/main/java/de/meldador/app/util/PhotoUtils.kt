/*
 * Creates camera capture files and their FileProvider URIs, and turns a picked image into a stored
 * progress photo. processAndStore decodes the image and shrinks it through scaleDown. It can then
 * pixelate the top middle region, draws a dark bar with the time and pose along the bottom, and
 * writes a JPEG. loadScaled reads stored files for display: it first subsamples while decoding,
 * then scales exactly with the same scaleDown.
 */
package de.meldador.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import androidx.core.content.FileProvider
import de.meldador.app.data.PhotoPose
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.max
import kotlin.math.roundToInt

/** Aufnahme-Dateien, FileProvider-URIs und die Aufbereitung der Verlaufsfotos. */
object PhotoUtils {
    /**
     * Upper limit in pixels for the longer side of a processed photo.
     */
    private const val MAX_SIDE = 2000
    private val stampFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

    /** Neue, leere Datei für eine Kameraaufnahme im Cache. */
    fun createCaptureFile(context: Context): File =
        File(File(context.cacheDir, "capture").apply { mkdirs() }, "capture_${System.currentTimeMillis()}.jpg")

    /**
     * getUriForFile throws IllegalArgumentException for files outside the paths the provider with
     * this authority exposes.
     */
    fun uriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    /**
     * Liest das Bild, macht den Gesichtsbereich (oberes Mittelfeld) je nach [blur] (0..1, 0 = unverändert)
     * unkenntlich, stempelt Datum, Uhrzeit und Ansicht ein und speichert es als JPEG in [dir].
     */
    fun processAndStore(context: Context, uri: Uri, dir: File, pose: PhotoPose, blur: Float, time: LocalDateTime): String {
        val src = context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
            ?: error("Bild nicht lesbar")
        // The copy gives a mutable ARGB_8888 bitmap, which Canvas needs for drawing. Decoded
        // bitmaps are immutable by default.
        val bmp = scaleDown(src, MAX_SIDE).copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bmp)
        if (blur > 0f) {
            // The region is the middle half of the width and the top quarter of the height. For a
            // 2000×1500 photo that is x 500..1500 and y 0..375.
            val face = Rect((bmp.width * 0.25f).toInt(), 0, (bmp.width * 0.75f).toInt(), (bmp.height * 0.25f).toInt())
            // The pixel block grows with blur and image width, with at least 2. On a 2000 px
            // width, blur 1 gives 167 px and blur 0.01 gives 2.
            val block = max(2, (blur * bmp.width / 12f).roundToInt())
            val part = Bitmap.createBitmap(bmp, face.left, face.top, face.width(), face.height())
            // Shrinking by the block size and enlarging again without filtering makes the coarse
            // blocks. A 1000×375 region with block 167 goes down to 5×2 and back.
            val small = Bitmap.createScaledBitmap(part, max(1, face.width() / block), max(1, face.height() / block), true)
            canvas.drawBitmap(Bitmap.createScaledBitmap(small, face.width(), face.height(), false), null, face, null)
        }
        val text = "${time.format(stampFormat)} · ${pose.label}"
        // Text height is width/24 but at least 14, and the bar is 1.8 times that. At 2000 px wide
        // that is about 83 px of text on a 150 px bar.
        val size = max(14f, bmp.width / 24f)
        val barH = size * 1.8f
        canvas.drawRect(0f, bmp.height - barH, bmp.width.toFloat(), bmp.height.toFloat(), Paint().apply { color = Color.argb(150, 0, 0, 0) })
        canvas.drawText(text, size * 0.6f, bmp.height - barH * 0.3f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = size })
        val name = "photo_${System.currentTimeMillis()}.jpg"
        // Only the file name is returned, so callers must resolve it against the same dir.
        File(dir.apply { mkdirs() }, name).outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return name
    }

    /** Bild verkleinert auf höchstens [maxPx] an der längeren Seite; null, wenn nicht lesbar. */
    fun loadScaled(file: File, maxPx: Int): Bitmap? {
        // inJustDecodeBounds fills outWidth and outHeight without loading any pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        // The sample size doubles while the next halving still keeps at least maxPx. For 4000 px
        // and maxPx 1000, the loop reaches 4, the decode yields 1000 px, and scaleDown leaves that
        // as it is.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxPx) sample *= 2
        val bmp = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        return scaleDown(bmp, maxPx)
    }

    private fun scaleDown(bmp: Bitmap, maxPx: Int): Bitmap {
        val longest = max(bmp.width, bmp.height)
        // An image that is already small enough is returned as the same instance, with no copy.
        if (longest <= maxPx) return bmp
        val f = maxPx.toFloat() / longest
        return Bitmap.createScaledBitmap(bmp, (bmp.width * f).roundToInt(), (bmp.height * f).roundToInt(), true)
    }
}
