/*
 * Stand-in for the device's PDF writer (android.graphics.pdf.PdfDocument), which does nothing under
 * Robolectric. Registered for every Robolectric run (tests and the start) in robolectric.properties.
 */
package de.meldador.app.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.awt.image.BufferedImage
import java.io.OutputStream

/**
 * Robolectric has no native PdfDocument. Each page is drawn on a Bitmap (SCALE x the page size in points;
 * needs graphicsMode=NATIVE for real pixels) and writeTo() puts the pages as images into a PDF with PDFBox.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Pair<PdfDocument.Page, Bitmap>? = null
    private var closed = false

    @Implementation protected fun __constructor__() {}

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        val bmp = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        val r = info.contentRect
        val canvas = Canvas(bmp).apply {
            drawColor(Color.WHITE)
            check(bmp.getPixel(0, 0) == Color.WHITE) { "ShadowPdfDocument needs graphicsMode=NATIVE" }
            scale(SCALE.toFloat(), SCALE.toFloat())
            translate(r.left.toFloat(), r.top.toFloat()); clipRect(0, 0, r.width(), r.height())
        }
        val page = ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            from(Canvas::class.java, canvas), from(PdfDocument.PageInfo::class.java, info))
        current = page to bmp
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        check(!closed) { "document is closed!" }
        val (cur, bmp) = checkNotNull(current?.takeIf { it.first === page }) { "invalid page" }
        ReflectionHelpers.setField(cur, "mCanvas", null) // page.isFinished() / canvas no longer usable
        pages += page.info to bmp
        current = null
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(!closed && current == null) { "document is closed or a page is not finished" }
        PDDocument().use { pdf ->
            for ((info, bmp) in pages) {
                val w = bmp.width; val h = bmp.height
                val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
                // TYPE_INT_RGB drops alpha, and each page becomes one image. Text in the written
                // PDF is therefore pixels that can't be searched or selected, unlike PdfDocument,
                // which writes text and shapes as vectors.
                val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, w, h, px, 0, w) }
                val p = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat()))
                pdf.addPage(p)
                PDPageContentStream(pdf, p).use {
                    it.drawImage(LosslessFactory.createFromImage(pdf, img), 0f, 0f, p.mediaBox.width, p.mediaBox.height)
                }
            }
            pdf.save(out)
        }
    }

    @Implementation protected fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @Implementation protected fun close() { closed = true; pages.clear() }

    companion object { const val SCALE = 2 }
}
