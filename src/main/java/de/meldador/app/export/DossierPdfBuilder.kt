/*
 * Renders the dossier as a multi-page A4 PDF from one snapshot of the repository's AppData and
 * writes it to a dated file in the app's cache directory. build() decodes every photo and image
 * document first, then runs render() twice. The first pass only counts pages and records where
 * each numbered section starts; the second draws the same content with "Seite X von N" footers and
 * page numbers in the cover's table of contents. All drawing helpers share one mutable cursor
 * (page, canvas, y, pageNo), advance y by what they drew, and call ensure() or newPage() before a
 * block would pass bottomLimit.
 */
package de.meldador.app.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import de.meldador.app.data.Ampel
import de.meldador.app.data.Analysis
import de.meldador.app.data.AppData
import de.meldador.app.data.ChecklistItem
import de.meldador.app.data.CompressionDay
import de.meldador.app.data.Dates
import de.meldador.app.data.DocCategory
import de.meldador.app.data.LipoRepository
import de.meldador.app.data.PainEntry
import de.meldador.app.util.ChartRenderer
import de.meldador.app.util.ChartSeries
import de.meldador.app.util.PhotoUtils
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking

/**
 * Erzeugt das Antragsdossier als PDF (595x842 pt) mit android.graphics.pdf.PdfDocument
 * und StaticLayout: Deckblatt mit Inhaltsverzeichnis, nummerierte Sektionen mit
 * Zwischenzusammenfassung, Fotos, Anlagen und Tagesprotokoll als Anhang.
 */
class DossierPdfBuilder(private val context: Context, private val repo: LipoRepository) {

    /**
     * Assigned at the start of build() and read by every renderer, so render() must not run before
     * build() has set it.
     */
    private lateinit var data: AppData

    /**
     * Page size in PDF points; with the 44 pt margin the usable width contentW is 595 − 88 = 507
     * pt.
     */
    private val pageW = 595
    private val pageH = 842
    private val margin = 44f
    private val contentW = pageW - 2 * margin
    /**
     * Lowest y that content may reach, 842 − 46 = 796 pt, which keeps content above the footer
     * rule at 812 pt and the footer text at 824 pt drawn by finishPage().
     */
    private val bottomLimit get() = pageH - 46f

    // Markenfarben
    private val brand = Color.parseColor("#2F80D3")
    private val brandDeep = Color.parseColor("#1B5FA8")
    private val teal = Color.parseColor("#3FB5B0")
    private val violet = Color.parseColor("#7B61FF")
    private val coral = Color.parseColor("#FF7A59")
    private val ink = Color.parseColor("#14202E")
    private val muted = Color.parseColor("#5B6A7B")
    private val line = Color.parseColor("#D9E1EA")
    private val surface2 = Color.parseColor("#F1F5F9")
    private val headerBg = Color.parseColor("#E3EEF9")
    private val okC = Color.parseColor("#2E9E5B")
    private val warnC = Color.parseColor("#E0A100")
    private val badC = Color.parseColor("#D64545")

    /**
     * Builds a new TextPaint on each call, so a caller can change its alignment without affecting
     * any other text.
     */
    private fun paint(size: Float, color: Int = ink, bold: Boolean = false) =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size; this.color = color; isFakeBoldText = bold
        }

    /**
     * Replaced by a fresh instance between the two passes, because the pages of the first pass are
     * thrown away.
     */
    private var doc = PdfDocument()
    private var page: PdfDocument.Page? = null
    private var canvas: Canvas? = null
    /**
     * Vertical cursor on the current page: each helper draws starting at y and then moves it down
     * by the height it used.
     */
    private var y = 0f
    private var pageNo = 0
    /**
     * Stays 0 during the first pass, so finishPage() prints only "Seite X"; it is set from the
     * first pass's final pageNo before the second pass starts.
     */
    private var totalPages = 0
    private var currentSection = ""
    /**
     * Start page of each section keyed by its title, filled by section() in drawing order and
     * cleared at the start of every pass.
     */
    private val sectionPages = linkedMapOf<String, Int>()
    /**
     * Copy of sectionPages taken after the first pass; the cover looks up its table-of-contents
     * entries here by exact title, and a title with no match gets no page number.
     */
    private var toc: Map<String, Int> = emptyMap()

    // Vorgeladene Bilder (Fotos + Bilddokumente), Key = Eintrags-Id
    private val photoCache = HashMap<String, Bitmap?>()
    /**
     * Decoded image documents by document id; a null value makes documentSection() skip embedding
     * that attachment.
     */
    private val docCache = HashMap<String, Bitmap?>()
    private var logo: Bitmap? = null

    /**
     * Both passes lay out identical content. The table of contents reserves 13 pt per entry
     * whether or not a page number is known, and footer text never moves y, so the page count of
     * pass one still holds in pass two. Example: if pass one ends with pageNo 14 and
     * "Fotodokumentation" started on page 9, pass two prints "Seite 3 von 14" in the footers and
     * "Seite 9" beside that entry.
     */
    fun build(): File {
        data = repo.data.value
        try {
            preloadImages()
            render()      // Lauf 1: Seitenzahlen ermitteln
            totalPages = pageNo
            toc = LinkedHashMap(sectionPages)
            // The first pass's document is closed without being written; only the output of the
            // second pass reaches the file.
            doc.close(); doc = PdfDocument()
            render()      // Lauf 2: echtes Rendering mit "Seite X von N" + Inhaltsverzeichnis

            val dir = File(context.cacheDir, "export").apply { mkdirs() }
            // The file name carries only the current date, so a second export on the same day
            // writes to the same file, which FileOutputStream overwrites.
            val file = File(dir, "MeldaDor_Antragsdossier_${LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))}.pdf")
            FileOutputStream(file).use { doc.writeTo(it) }
            return file
        } finally {
            // Also on a failure: close() refuses an unfinished page, so an open one is finished first.
            page?.let { doc.finishPage(it); page = null }
            doc.close()
            // Runs whether or not writing succeeded, so cached bitmaps are recycled on failures
            // too.
            releaseImages()
        }
    }

    /**
     * Decodes all images once before rendering, so both passes draw the same bitmaps without
     * reading files twice. The logo load sits in runCatching, so a failure there only leaves the
     * cover without a logo.
     */
    private fun preloadImages() {
        logo = runCatching {
            BitmapFactory.decodeResource(context.resources, de.meldador.app.R.drawable.logo_round)
        }.getOrNull()
        // Each photo file is fetched through the repository's suspend call, blocked on here; if
        // that call returns null, null is stored for the photo's id and its cell is later drawn
        // empty.
        data.photos.forEach { ph ->
            photoCache[ph.id] = runBlocking { repo.ensurePhotoFile(ph) }
                ?.let { PhotoUtils.loadScaled(it, 700) }
        }
        // Only documents whose MIME type starts with "image/" are decoded; documents of other
        // types appear only in the attachment table.
        data.documents.filter { it.mimeType.startsWith("image/") }.forEach { d ->
            docCache[d.id] = runBlocking { repo.ensureDocumentFile(d) }?.let { PhotoUtils.loadScaled(it, 1200) }
        }
    }

    /**
     * Recycles every cached bitmap and the logo and empties both maps, so no bitmap outlives the
     * build.
     */
    private fun releaseImages() {
        (photoCache.values + docCache.values).forEach { it?.recycle() }
        photoCache.clear(); docCache.clear(); logo?.recycle(); logo = null
    }

    // ---------- Renderer ----------

    private fun render() {
        // Resets cursor and section state so the second pass starts exactly like the first;
        // sectionPages is cleared because section() refills it.
        page = null; canvas = null; y = 0f; pageNo = 0; currentSection = ""; sectionPages.clear()
        // This call order fixes the section order, the page sequence and therefore the page
        // numbers shown in the table of contents.
        coverPage()
        compressionSection()
        mldSection()
        bodySection()
        symptomSection()
        photoSection()
        reportSection()
        documentSection()
        dailyLogAppendix()
        // Closes the last page so it gets its footer and is added to the document before writeTo()
        // runs.
        finishPage()
    }

    /**
     * Finishes the previous page first, so at most one page is open at a time. Page 1 gets no
     * running header and starts at the margin; every later page shows the patient name and the
     * current section above a rule at 32 pt, and its content starts at 46 pt.
     */
    private fun newPage() {
        finishPage()
        pageNo++
        val info = PdfDocument.PageInfo.Builder(pageW, pageH, pageNo).create()
        page = doc.startPage(info); canvas = page!!.canvas; y = margin
        if (pageNo > 1) {
            val c = canvas!!
            c.drawText("MeldaDor · Antragsdossier · ${data.profile.fullName}", margin, 26f, paint(7.5f, muted))
            c.drawText(currentSection, pageW - margin, 26f, paint(7.5f, muted).apply { textAlign = Paint.Align.RIGHT })
            c.drawLine(margin, 32f, pageW - margin, 32f, Paint().apply { color = line })
            y = 46f
        }
    }

    /**
     * Does nothing when no page is open, which lets newPage() and render() call it
     * unconditionally.
     */
    private fun finishPage() {
        val p = page ?: return
        val c = p.canvas
        c.drawLine(margin, pageH - 30f, pageW - margin, pageH - 30f, Paint().apply { color = line })
        c.drawText("Erstellt am ${Dates.fmt(LocalDate.now())} mit MeldaDor · Selbstdokumentation der Patientin",
            margin, pageH - 18f, paint(7.5f, muted))
        // In pass one totalPages is still 0, so the short form is printed; since the text does not
        // touch y, page breaks are the same in both passes.
        val pagePart = if (totalPages > 0) "Seite $pageNo von $totalPages" else "Seite $pageNo"
        c.drawText(pagePart, pageW - margin, pageH - 18f,
            paint(7.5f, muted).apply { textAlign = Paint.Align.RIGHT })
        doc.finishPage(p); page = null; canvas = null
    }

    /**
     * Starts a new page when none is open or when a block of the given height would end below
     * bottomLimit, e.g. a 62 pt tile row at y = 750 moves to the next page because 812 > 796.
     */
    private fun ensure(height: Float) {
        if (page == null || y + height > bottomLimit) newPage()
    }

    /**
     * currentSection is set before newPage(), so the new page's running header already names this
     * section. Every section therefore begins on a fresh page, and that page number is stored
     * under the title for the table of contents.
     */
    private fun section(number: Int, title: String, summary: String, color: Int) {
        currentSection = "$number  $title"
        newPage()
        sectionPages[title] = pageNo
        val c = canvas!!
        // Sektions-Kopf: farbiger Balken + Zwischenzusammenfassung
        c.drawRoundRect(RectF(margin, y, margin + contentW, y + 58f), 10f, 10f, Paint().apply { this.color = surface2 })
        // The colored number block is a rounded rectangle whose right corners are squared off by
        // the plain rectangle drawn next, spanning margin + 34 to margin + 44.
        c.drawRoundRect(RectF(margin, y, margin + 44f, y + 58f), 10f, 10f, Paint().apply { this.color = color })
        c.drawRect(RectF(margin + 34f, y, margin + 44f, y + 58f), Paint().apply { this.color = color })
        c.drawText("$number", margin + 22f, y + 58f / 2 + 8f, paint(22f, Color.WHITE, true).apply { textAlign = Paint.Align.CENTER })
        c.drawText(title, margin + 58f, y + 24f, paint(15f, ink, true))
        // The summary wraps to 507 − 70 = 437 pt and is drawn starting 31 pt below the top of the
        // 58 pt header box.
        val sub = StaticLayout.Builder.obtain(summary, 0, summary.length, paint(8.5f, muted), (contentW - 70f).toInt()).build()
        c.save(); c.translate(margin + 58f, y + 31f); sub.draw(c); c.restore()
        y += 74f
    }

    /**
     * Draws a bold 10.5 pt title with a 3 pt brand-colored bar to its left, after a 6 pt gap above
     * it.
     */
    private fun subheading(text: String) {
        ensure(26f)
        y += 6f
        canvas!!.drawRect(RectF(margin, y + 2f, margin + 3f, y + 13f), Paint().apply { color = brand })
        canvas!!.drawText(text, margin + 9f, y + 12f, paint(10.5f, ink, true))
        y += 22f
    }

    /**
     * Lays out each newline-separated paragraph on its own and splits it across pages line by line
     * instead of moving the whole paragraph. A blank input line adds 0.6 × font size of space,
     * e.g. 5.4 pt at 9 pt.
     */
    private fun paragraph(text: String, size: Float = 9f, color: Int = ink, spacing: Float = 6f) {
        val p = paint(size, color)
        text.split("\n").forEach { paraText ->
            if (paraText.isBlank()) { y += size * 0.6f; return@forEach }
            val layout = StaticLayout.Builder.obtain(paraText, 0, paraText.length, p, contentW.toInt())
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(1.5f, 1.05f).build()
            var line = 0
            while (line < layout.lineCount) {
                if (page == null) newPage()
                val space = bottomLimit - y
                var end = line
                // Counts how many lines from `line` onward fit into the remaining space, measured
                // from the top of the first undrawn line. Example: with 100 pt left and lines
                // about 14 pt high, seven lines fit and the eighth starts the next page.
                while (end < layout.lineCount && layout.getLineBottom(end) - layout.getLineTop(line) <= space) end++
                if (end == line) { newPage(); continue }
                val top = layout.getLineTop(line); val bottom = layout.getLineBottom(end - 1)
                val c = canvas!!
                // The translation puts the top of the chunk's first line at y, and the clip keeps
                // the lines before and after the chunk from appearing on this page.
                c.save(); c.translate(margin, y - top); c.clipRect(0f, top.toFloat(), contentW, bottom.toFloat()); layout.draw(c); c.restore()
                y += bottom - top
                line = end
                // Lines that are still left continue at the top of a new page.
                if (line < layout.lineCount) newPage()
            }
            // The spacing follows every paragraph, the last one included.
            y += spacing
        }
    }

    /** Kennzahlen-Kacheln in einer Zeile */
    private fun tiles(items: List<Tile>) {
        val tileH = 52f
        ensure(tileH + 10f)
        // Splits the width evenly with 8 pt gaps; with four tiles, as every call in this class
        // passes, each tile is (507 − 24) / 4 = 120.75 pt wide.
        val w = (contentW - (items.size - 1) * 8f) / items.size
        items.forEachIndexed { i, t ->
            val x = margin + i * (w + 8f)
            canvas!!.drawRoundRect(RectF(x, y, x + w, y + tileH), 8f, 8f, Paint().apply { color = surface2 })
            canvas!!.drawRoundRect(RectF(x + 10f, y + 8f, x + 34f, y + 11f), 2f, 2f, Paint().apply { color = t.color })
            canvas!!.drawText(t.value, x + 10f, y + 32f, paint(15f, t.color, true))
            canvas!!.drawText(t.label, x + 10f, y + 45f, paint(7.5f, muted))
        }
        y += tileH + 12f
    }

    /** Schlüssel-Wert-Zeilen als Spaltenraster */
    private fun keyValues(pairs: List<Pair<String, String>>, columns: Int = 2) {
        // Each cell has a fixed 78 pt key column, and the value wraps in the rest; with two
        // columns that is 253.5 − 88 = 165.5 pt, truncated to 165.
        val colW = contentW / columns
        pairs.chunked(columns).forEach { row ->
            // Höhe pro Zelle: für lange Werte umbrechen statt abschneiden
            val cells = row.map { (_, v) ->
                StaticLayout.Builder.obtain(v, 0, v.length, paint(8.8f), (colW - 78f - 10f).toInt()).build()
            }
            // The row height is the tallest wrapped value plus 6 pt, so a long value in one column
            // also pushes down its neighbor, and ensure() keeps the whole row on one page.
            val h = cells.maxOf { it.height } + 6f
            ensure(h)
            row.forEachIndexed { i, (k, _) ->
                val x = margin + i * colW
                canvas!!.drawText(k, x, y + 9.5f, paint(8f, muted))
                canvas!!.save(); canvas!!.translate(x + 78f, y); cells[i].draw(canvas!!); canvas!!.restore()
            }
            y += h
        }
        y += 6f
    }

    /** Tabelle mit Kopfzeile; Spaltenbreiten in Verhältnissen */
    private fun table(headers: List<String>, rows: List<List<String>>, weights: List<Float>,
                      fontSize: Float = 8.3f, numeric: Set<Int> = emptySet()) {
        // Column widths are shares of contentW: weights 1 and 4 give 101.4 and 405.6 pt. Each cell
        // wraps inside its width minus 8 pt of padding, and never narrower than 10 pt.
        val total = weights.sum()
        val widths = weights.map { contentW * it / total }
        var first = true

        // Draws one row as high as its tallest wrapped cell plus 7 pt. A body row that would cross
        // bottomLimit on an open page first starts a new page and draws the header there; header
        // rows and rows that fit go through ensure().
        fun drawRow(cells: List<String>, header: Boolean, stripe: Boolean) {
            val p = paint(fontSize, ink, header)
            val cellLayouts = cells.mapIndexed { i, txt ->
                val align = if (i in numeric && !header) Layout.Alignment.ALIGN_OPPOSITE else Layout.Alignment.ALIGN_NORMAL
                StaticLayout.Builder.obtain(txt, 0, txt.length, p, (widths[i] - 8f).toInt().coerceAtLeast(10))
                    .setAlignment(align).build()
            }
            val h = cellLayouts.maxOf { it.height } + 7f
            // A row that does not fit continues the table on a new page, under a repeated header.
            if (!header && page != null && y + h > bottomLimit) {
                newPage(); drawRow(headers, header = true, stripe = false)
            } else ensure(h)
            if (header) {
                canvas!!.drawRoundRect(RectF(margin, y, margin + contentW, y + h), 4f, 4f, Paint().apply { color = headerBg })
            } else if (stripe) {
                canvas!!.drawRect(RectF(margin, y, margin + contentW, y + h), Paint().apply { color = Color.parseColor("#F8FAFC") })
            }
            var x = margin
            cellLayouts.forEachIndexed { i, sl ->
                canvas!!.save(); canvas!!.translate(x + 4f, y + 3.5f); sl.draw(canvas!!); canvas!!.restore()
                x += widths[i]
            }
            // Body rows get a rule along their bottom edge, while header rows get the rounded
            // background instead.
            if (!header) canvas!!.drawLine(margin, y + h, margin + contentW, y + h, Paint().apply { color = line })
            y += h
        }

        // An empty table still shows its header and one "Keine Einträge" row padded with empty
        // cells to the header's column count.
        if (rows.isEmpty()) {
            drawRow(headers, header = true, stripe = false)
            drawRow(listOf("Keine Einträge") + List(headers.size - 1) { "" }, header = false, stripe = false)
            y += 10f
            return
        }
        rows.forEachIndexed { idx, row ->
            // Kopfzeile zu Beginn und nach jedem Seitenwechsel wiederholen
            if (first || page == null || y + 22f > bottomLimit) {
                // A header is drawn before the first row, when no page is open, or when fewer than
                // 22 pt remain; in the last two cases a new page is started first. The first
                // header goes through ensure() and may share the page with content above it.
                // Taller rows are handled inside drawRow.
                if (!first) newPage()
                drawRow(headers, header = true, stripe = false)
                first = false
            }
            // The second, fourth and every later odd-indexed row get the light stripe.
            drawRow(row, header = false, stripe = idx % 2 == 1)
        }
        y += 10f
    }

    /** Liniendiagramm aus ChartSeries mit Rahmen und Titel */
    private fun chart(title: String, series: List<ChartSeries>, height: Float = 150f, unit: String = "",
                      minV: Double? = null, maxV: Double? = null) {
        // Reserves height + 34 pt for a box of height + 28 pt whose plot area starts 22 pt below
        // its top, under the title; with the default 150 pt the block moves y by 188 pt.
        ensure(height + 34f)
        canvas!!.drawRoundRect(RectF(margin, y, margin + contentW, y + height + 28f), 8f, 8f, Paint().apply { color = Color.WHITE; style = Paint.Style.FILL })
        canvas!!.drawRoundRect(RectF(margin, y, margin + contentW, y + height + 28f), 8f, 8f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = line; style = Paint.Style.STROKE })
        canvas!!.drawText(title, margin + 10f, y + 15f, paint(9.5f, ink, true))
        // The unit and the optional fixed minimum and maximum are passed through to ChartRenderer
        // unchanged.
        ChartRenderer.drawLineChart(
            canvas!!,
            RectF(margin + 6f, y + 22f, margin + contentW - 6f, y + 22f + height),
            series, muted, line, 7.5f, unit, minV, maxV
        )
        y += height + 38f
    }

    /**
     * One key-figure tile: a large colored value with a small muted label under it.
     */
    private data class Tile(val value: String, val label: String, val color: Int)

    /**
     * Traffic-light colors used for checklist dots and the BMI tiles; GRAU maps to plain gray.
     */
    private fun ampelColor(a: Ampel) = when (a) {
        Ampel.GRUEN -> okC; Ampel.GELB -> warnC; Ampel.ROT -> badC; Ampel.GRAU -> Color.GRAY
    }
    private fun ampelLabel(a: Ampel) = when (a) {
        Ampel.GRUEN -> "erfüllt"; Ampel.GELB -> "teilweise"; Ampel.ROT -> "offen"; Ampel.GRAU -> "k. A."
    }

    /** Monatskalender der Kompressionstage (grün=getragen, rot=nicht getragen, hellgrau=kein Eintrag) */
    private fun monthCalendars(days: List<CompressionDay>, from: LocalDate, to: LocalDate) {
        // Compression entries indexed by their date string; the lookup below uses
        // LocalDate.toString(), so only entries stored in ISO "yyyy-MM-dd" form are found.
        val byDate = days.associateBy { it.date }
        // Lists every month from the one containing `from` to the one containing `to`, both
        // included; a range from mid-November to early February yields November, December, January
        // and February.
        val months = generateSequence(YearMonth.from(from)) { it.plusMonths(1) }
            .takeWhile { !it.isAfter(YearMonth.from(to)) }.toList()
        if (months.isEmpty()) return
        val cols = 3
        // Three calendars per row, each (507 − 24) / 3 = 161 pt wide, and a square day cell of
        // (161 − 4) / 7 ≈ 22.4 pt.
        val cellW = (contentW - 12f * (cols - 1)) / cols
        val cellH = (cellW - 4f) / 7f
        // Six week rows hold any month, since a 31-day month starting on a Saturday or Sunday
        // needs six; 26 pt go to the month title and weekday letters, 6 pt to spacing.
        val calH = 6 * cellH + 26f + 6f
        val dow = listOf("M", "D", "M", "D", "F", "S", "S")
        months.chunked(cols).forEach { row ->
            ensure(calH + 8f)
            row.forEachIndexed { ci, ym ->
                val ox = margin + ci * (cellW + 12f)
                canvas!!.drawText(ym.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMAN)),
                    ox + 2f, y + 11f, paint(8.5f, ink, true))
                dow.forEachIndexed { i, d -> canvas!!.drawText(d, ox + 2f + i * cellH + cellH / 2, y + 23f,
                    paint(6.5f, muted).apply { textAlign = Paint.Align.CENTER }) }
                // Converts ISO day-of-week (Monday 1 to Sunday 7) to a Monday-first column 0–6.
                // Example: a month starting on Wednesday has first = 2, so day 10 lands in cell
                // 11, which is column 4 (Friday) in week row 1.
                val first = ym.atDay(1).dayOfWeek.let { (it.value + 6) % 7 }
                val len = ym.lengthOfMonth()
                for (d in 1..len) {
                    val cell = first + d - 1
                    val cx = ox + 2f + (cell % 7) * cellH; val cy = y + 27f + (cell / 7) * cellH
                    val date = ym.atDay(d)
                    val status = byDate[date.toString()]
                    val inRange = !date.isBefore(from) && !date.isAfter(to)
                    // Precedence: a worn entry is green, any other entry red, a day without entry
                    // inside the range light gray, and days outside the range white.
                    val col = when {
                        status?.worn == true -> okC
                        status != null -> badC
                        inRange -> Color.parseColor("#E4E9EF")
                        else -> Color.WHITE
                    }
                    canvas!!.drawRoundRect(RectF(cx + 1f, cy + 1f, cx + cellH - 1f, cy + cellH - 1f), 2f, 2f,
                        Paint().apply { color = col })
                    // Day numbers are white on days that have an entry and muted on all others.
                    canvas!!.drawText("$d", cx + cellH / 2, cy + cellH / 2 + 2.3f,
                        paint(6f, if (status != null) Color.WHITE else muted).apply { textAlign = Paint.Align.CENTER })
                }
            }
            y += calH + 8f
        }
        // Legende
        ensure(14f)
        var lx = margin
        listOf(okC to "getragen", badC to "nicht getragen (Begründung im Protokoll)",
            Color.parseColor("#E4E9EF") to "kein Eintrag").forEach { (col, lab) ->
            canvas!!.drawRoundRect(RectF(lx, y + 2f, lx + 9f, y + 11f), 2f, 2f, Paint().apply { color = col })
            canvas!!.drawText(lab, lx + 13f, y + 10f, paint(7.5f, muted))
            // Moves x past the swatch, the measured label and a 16 pt gap, so the three legend
            // items sit on one line.
            lx += paint(7.5f).measureText(lab) + 13f + 16f
        }
        y += 20f
    }

    // ---------- Sektionen ----------

    private fun coverPage() {
        // Always page 1, since render() calls it first, so newPage() draws no running header here.
        currentSection = ""
        newPage()
        val c = canvas!!
        val p = data.profile
        val st = Analysis.compliance(data)
        val kg = data.weights.lastOrNull()?.kg
        // The latest weight and the latest waist measurement feed the check; either may be null
        // when no entries exist.
        val check = Analysis.gbaCheck(p, kg, data.circumferences.lastOrNull()?.waist)

        // Kopfband
        c.drawRect(RectF(0f, 0f, pageW.toFloat(), 132f),
            Paint().apply { shader = LinearGradient(0f, 0f, pageW.toFloat(), 132f, brandDeep, teal, Shader.TileMode.CLAMP) })
        // The logo sits on a white circle 4 pt larger than its radius, centered vertically in the
        // 132 pt gradient band.
        logo?.let { l ->
            val sz = 64f
            c.drawCircle(pageW - margin - sz / 2, 132f / 2, sz / 2 + 4f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
            c.drawBitmap(l, null, RectF(pageW - margin - sz, 132f / 2 - sz / 2, pageW - margin, 132f / 2 + sz / 2), Paint(Paint.FILTER_BITMAP_FLAG))
        }
        c.drawText("Antragsdossier", margin, 58f, paint(28f, Color.WHITE, true))
        c.drawText("Kostenübernahme Liposuktion bei Lipödem", margin, 82f, paint(12f, Color.WHITE))
        c.drawText("Nachweis der konservativen Therapie nach G-BA-Richtlinie · erstellt am ${Dates.fmt(LocalDate.now())}",
            margin, 104f, paint(8.5f, Color.argb(220, 255, 255, 255)))
        // Content begins below the 132 pt band.
        y = 154f

        subheading("Patientin")
        val age = Dates.ageOf(p.birthDate)
        // Blank optional fields show "–"; the first-diagnosis line joins only the non-blank parts
        // among date, doctor and specialty.
        keyValues(listOf(
            "Name" to p.fullName,
            "Geburtsdatum" to "${Dates.fmt(p.birthDate)}${age?.let { " ($it Jahre)" } ?: ""}",
            "E-Mail" to p.email.ifBlank { "–" },
            "Telefon" to p.phone.ifBlank { "–" },
            "Größe / Startgewicht" to "%.0f cm / %.1f kg".format(p.heightCm, p.startWeightKg),
            "Diagnose" to "Lipödem ${p.stage.label}, ${p.type.label}, ${p.localization.label}",
            "Erstdiagnose" to listOf(p.firstDiagnosisDate.takeIf { it.isNotBlank() }?.let(Dates::fmt),
                p.doctorName.takeIf { it.isNotBlank() }, p.doctorSpecialty.takeIf { it.isNotBlank() })
                .filterNotNull().joinToString(", ").ifBlank { "–" },
            "Praxis" to (p.doctorContact.ifBlank { "–" })
        ))

        subheading("Kernparameter")
        // The first tile shows the elapsed-months label only up to its first comma, or the whole
        // label if it has none.
        tiles(listOf(
            Tile(st.monthsElapsedLabel.substringBefore(","), "KPE seit ${st.therapyStart?.let { Dates.fmt(it) } ?: "–"}", brand),
            Tile("${st.wornPercent} %", "Kompression getragen (${st.daysWorn}/${st.daysDocumented} Tage)", teal),
            Tile(st.mldCount.toString(), "MLD-Sitzungen${st.mldPerWeek?.let { " · %.1f/Woche".format(it) } ?: ""}", violet),
            Tile("${check.bmi?.let { "%.1f".format(it) } ?: "–"} / ${check.whtr?.let { "%.2f".format(it) } ?: "–"}",
                "BMI / WHtR", ampelColor(check.bmiAmpel))
        ))

        subheading("Vollständigkeit der Nachweise")
        val checklist = Analysis.checklist(data)
        // Splits the checklist into fulfilled and remaining items; only the remaining column also
        // shows each item's detail text.
        val green = checklist.filter { it.ampel == Ampel.GRUEN }
        val open = checklist.filter { it.ampel != Ampel.GRUEN }
        checklistColumns(green, open)

        subheading("Inhalt")
        // These titles must match the section() titles character for character, because toc is
        // looked up by them; in pass one toc is empty and no page numbers appear.
        val entries = listOf("Tragenachweis Kompression", "Lymphdrainage und Begleitmaßnahmen",
            "Gewicht und Umfänge", "Schmerzen und Symptome", "Fotodokumentation",
            "Persönlicher Leidensbericht", "Anlagenverzeichnis", "Anhang: Tagesprotokoll")
        entries.forEachIndexed { i, title ->
            ensure(13f)
            // This local `page` holds a page number from toc and shadows the class's page property
            // inside the loop.
            val page = toc[title]
            canvas!!.drawText("${i + 1}.  $title", margin + 4f, y + 9f, paint(8.5f))
            if (page != null) {
                val pg = "Seite $page"
                val w = paint(8.5f).measureText(pg)
                canvas!!.drawText(pg, margin + contentW, y + 9f, paint(8.5f, muted).apply { textAlign = Paint.Align.RIGHT })
                // gestrichelte Führungslinie bis zur Seitenzahl
                val start = margin + 8f + paint(8.5f).measureText("${i + 1}.  $title")
                // The dashed leader runs from just past the entry text to 6 pt before the
                // right-aligned page number, with both widths measured at 8.5 pt.
                canvas!!.drawLine(start, y + 8f, margin + contentW - w - 6f, y + 8f,
                    Paint().apply { color = line; strokeWidth = 1f; pathEffect = DashPathEffect(floatArrayOf(1.5f, 3f), 0f) })
            }
            y += 13f
        }
    }

    /**
     * Draws two columns side by side starting at the same y; each inner call tracks its own ly and
     * returns where it ended.
     */
    private fun checklistColumns(green: List<ChecklistItem>, open: List<ChecklistItem>) {
        val colW = (contentW - 12f) / 2
        fun drawCol(x: Float, label: String, items: List<ChecklistItem>, withDetail: Boolean): Float {
            val c = canvas!!
            c.drawText("$label (${items.size})", x, y + 9f, paint(8f, muted, true))
            var ly = y + 15f
            if (items.isEmpty()) { c.drawText("–", x, ly + 8f, paint(8f, muted)); ly += 12f }
            items.forEach { item ->
                c.drawCircle(x + 4f, ly + 5f, 3.2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ampelColor(item.ampel) })
                val txt = if (withDetail) "${item.title}: ${item.detail}" else item.title
                val sl = StaticLayout.Builder.obtain(txt, 0, txt.length, paint(7.8f), (colW - 14f).toInt()).build()
                c.save(); c.translate(x + 12f, ly); sl.draw(c); c.restore()
                ly += sl.height + 3f
            }
            return ly
        }
        // Both columns are drawn before y moves, so y ends up 8 pt below whichever column is
        // longer.
        val end = maxOf(drawCol(margin, "Erfüllt", green, false), drawCol(margin + colW + 12f, "Offen oder teilweise", open, true))
        y = end + 8f
    }

    private fun compressionSection() {
        // Analysis.compliance is evaluated again here from the same data the cover used.
        val st = Analysis.compliance(data)
        section(1, "Tragenachweis Kompression",
            "Täglicher Check-in der Flachstrick-Kompression. Getragen an ${st.daysWorn} von ${st.daysDocumented} " +
            "dokumentierten Tagen (${st.wornPercent} %)${st.avgHours?.let { ", Ø %.1f Stunden pro Tag".format(it) } ?: ""}.", teal)

        val days = data.compressionDays
        if (days.isNotEmpty()) {
            // The calendar starts at therapy start if known, otherwise at the first entry's date,
            // and ends at the later of today and the last entry's date, so it always reaches
            // today.
            val from = st.therapyStart ?: Dates.parse(days.first().date)!!
            val to = maxOf(LocalDate.now(), Dates.parse(days.last().date)!!)
            subheading("Kalenderübersicht")
            monthCalendars(days, from, to)
        }

        subheading("Monatsbilanz")
        // Groups by the first seven characters of the date string, the year-month part;
        // toSortedMap orders these "yyyy-MM" keys chronologically.
        val rows = days.groupBy { it.date.take(7) }.toSortedMap().map { (m, list) ->
            val worn = list.count { it.worn }
            // Average hours count only worn days that have an hours value; "–" when there are
            // none.
            val avgH = list.filter { it.worn }.mapNotNull { it.hours }.let { if (it.isEmpty()) "–" else "%.1f".format(it.average()) }
            // The rate truncates: 29 of 31 days gives 93.5, printed as "93 %". Every group has at
            // least one entry, so list.size is never zero.
            listOf(monthLabel(m), list.size.toString(), worn.toString(), (list.size - worn).toString(),
                "${(worn * 100.0 / list.size).toInt()} %", avgH)
        }
        table(listOf("Monat", "Dokumentiert", "Getragen", "Ausfälle", "Quote", "Ø Stunden"), rows,
            listOf(1.6f, 1f, 1f, 1f, 0.9f, 1f), numeric = setOf(1, 2, 3, 4, 5))

        val garmentRows = Analysis.garmentStats(data)
        // The per-garment table appears only when Analysis returns more than one row.
        if (garmentRows.size > 1) {
            subheading("Nach Versorgung")
            table(listOf("Versorgung", "Körperregion", "Dokumentiert", "Getragen", "Quote", "Ø Stunden"),
                garmentRows.map { gs ->
                    listOf(gs.garment.label, gs.garment.region.label, gs.daysDocumented.toString(), gs.daysWorn.toString(),
                        "${gs.percent} %", gs.avgHours?.let { "%.1f".format(it) } ?: "–")
                }, listOf(2f, 1f, 1f, 1f, 0.9f, 1f), numeric = setOf(2, 3, 4, 5))
        }

        subheading("Ausfalltage mit Begründung")
        // Every day not worn is listed, with a blank reason shown as "(keine Angabe)".
        val missed = days.filter { !it.worn }
        table(listOf("Datum", "Begründung"),
            missed.map { listOf(Dates.fmt(it.date), it.reason.ifBlank { "(keine Angabe)" }) },
            listOf(1f, 4f))

        if (data.orders.isNotEmpty()) {
            subheading("Versorgungen durch das Sanitätshaus")
            table(listOf("Datum", "Sanitätshaus", "Versorgung", "Maßblatt", "Wechsel fällig"),
                data.orders.map { o ->
                    listOf(Dates.fmt(o.orderDate), o.supplier, o.description,
                        if (o.measurementSheet) "ja" else "nein",
                        o.nextChangeDate.takeIf { it.isNotBlank() }?.let(Dates::fmt) ?: "–")
                }, listOf(1f, 1.4f, 2f, 0.8f, 1f))
        }
        paragraph("Das vollständige Tagesprotokoll mit Tragedauer steht im Anhang.", 8f, muted)
    }

    /**
     * Turns a "yyyy-MM" key into the German month name and year; any key YearMonth.parse rejects
     * is returned unchanged.
     */
    private fun monthLabel(yyyyMm: String): String {
        return runCatching {
            YearMonth.parse(yyyyMm)
                .format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMAN))
        }.getOrDefault(yyyyMm)
    }

    private fun mldSection() {
        val st = Analysis.compliance(data)
        section(2, "Lymphdrainage und Begleitmaßnahmen",
            "${st.mldCount} Sitzungen manuelle Lymphdrainage${st.mldPerWeek?.let { " (Ø %.1f pro Woche)".format(it) } ?: ""}, " +
            "${data.activities.size} begleitende Maßnahmen im Sinne der Mitwirkungspflicht.", violet)
        // The prescribed-units tile sums the units of all prescriptions, regardless of validity
        // dates.
        tiles(listOf(
            Tile(st.mldCount.toString(), "MLD-Sitzungen", violet),
            Tile(st.mldPerWeek?.let { "%.1f".format(it) } ?: "–", "Sitzungen pro Woche", violet),
            Tile(data.prescriptions.sumOf { it.units }.toString(), "verordnete Einheiten", brand),
            Tile(data.activities.size.toString(), "Begleitmaßnahmen", teal)
        ))
        subheading("Verordnungen")
        table(listOf("Art", "Ausgestellt", "Gültig bis", "Einheiten", "Verordnet durch"),
            data.prescriptions.map { pr ->
                listOf(pr.kind.label, Dates.fmt(pr.issueDate),
                    pr.validUntil.takeIf { it.isNotBlank() }?.let(Dates::fmt) ?: "–",
                    pr.units.toString(), pr.doctor)
            }, listOf(1.5f, 1f, 1f, 0.8f, 1.7f), numeric = setOf(3))

        subheading("Sitzungen")
        // Sessions are ordered by their date string before listing.
        table(listOf("Datum", "Praxis / Therapeut", "Dauer", "Notiz"),
            data.mldSessions.sortedBy { it.date }.map { s ->
                listOf(Dates.fmt(s.date), s.practice, "${s.durationMin} min", s.note)
            }, listOf(1f, 2f, 0.8f, 2.4f), numeric = setOf(2))

        subheading("Begleitende Maßnahmen")
        table(listOf("Datum", "Maßnahme", "Dauer", "Beschreibung"),
            data.activities.sortedBy { it.date }.map { a ->
                listOf(Dates.fmt(a.date), a.kind.label, "${a.durationMin} min", a.note)
            }, listOf(1f, 1.5f, 0.8f, 2.9f), numeric = setOf(2))
    }

    private fun bodySection() {
        // stable may be null, in which case the summary adds no stability sentence.
        val dev = Analysis.weightDeviationPercent(data)
        val stable = Analysis.weightStable(data)
        val last = data.weights.lastOrNull()
        section(3, "Gewicht und Umfänge",
            "Startgewicht ${"%.1f".format(data.profile.startWeightKg)} kg${last?.let { ", aktuell ${"%.1f".format(it.kg)} kg (${Dates.fmt(it.date)})" } ?: ""}" +
            "${dev?.let { ", Abweichung %+.1f %%".format(it) } ?: ""}. " +
            when (stable) {
                true -> "Das Gewicht ist im Sinne des Stabilitätskriteriums stabil."
                false -> "Das Stabilitätskriterium ist verletzt."
                null -> ""
            }, brand)

        val p = data.profile
        val check = Analysis.gbaCheck(p, last?.kg, data.circumferences.lastOrNull()?.waist)
        // The deviation tile turns red only when stability is explicitly false; a null result
        // keeps it green.
        tiles(listOf(
            Tile("%.1f kg".format(data.profile.startWeightKg), "Startgewicht", brand),
            Tile(last?.let { "%.1f kg".format(it.kg) } ?: "–", "aktuell", brand),
            Tile(dev?.let { "%+.1f %%".format(it) } ?: "–", "Abweichung", if (stable == false) badC else okC),
            Tile(check.bmi?.let { "%.1f".format(it) } ?: "–", "BMI aktuell", ampelColor(check.bmiAmpel))
        ))

        // Gewichtsverlauf
        val weightChart = ChartRenderer.pointsOf(data.weights.map { it.date to it.kg })
        chart("Gewichtsverlauf (kg)", listOf(ChartSeries("Gewicht", ChartRenderer.palette[0], weightChart)), unit = " kg")

        // Lists weight entries in their stored order, each with one decimal place.
        table(listOf("Datum", "Gewicht", "BMI", "Notiz"),
            data.weights.map { w ->
                val bmi = Analysis.bmi(w.kg, data.profile.heightCm)
                listOf(Dates.fmt(w.date), "%.1f kg".format(w.kg), bmi?.let { "%.1f".format(it) } ?: "–", w.note)
            }, listOf(1f, 1f, 0.8f, 3f), numeric = setOf(1, 2))

        // Umfangsentwicklung Beine als Liniendiagramme
        val cs = data.circumferences
        subheading("Umfangsentwicklung Oberschenkel (cm)")
        chart("Oberschenkel", listOf(
            ChartSeries("OS oben li", ChartRenderer.palette[0], ChartRenderer.pointsOf(cs.map { it.date to it.thighUpperL })),
            ChartSeries("OS oben re", ChartRenderer.palette[1], ChartRenderer.pointsOf(cs.map { it.date to it.thighUpperR })),
            ChartSeries("OS Mitte li", ChartRenderer.palette[2], ChartRenderer.pointsOf(cs.map { it.date to it.thighMidL })),
            ChartSeries("OS Mitte re", ChartRenderer.palette[3], ChartRenderer.pointsOf(cs.map { it.date to it.thighMidR })),
        ), unit = " cm")
        // Missing measurements show as "–" through f().
        table(listOf("Datum", "Taille", "Hüfte", "OS oben li", "OS oben re", "OS Mitte li", "OS Mitte re"),
            cs.map { c ->
                listOf(Dates.fmt(c.date), c.waist.f(), c.hip.f(), c.thighUpperL.f(), c.thighUpperR.f(),
                    c.thighMidL.f(), c.thighMidR.f())
            }, listOf(1.3f, 1f, 1f, 1f, 1f, 1f, 1f), numeric = setOf(1, 2, 3, 4, 5, 6))

        subheading("Umfangsentwicklung Unterschenkel (cm)")
        chart("Knie, Wade, Fessel", listOf(
            ChartSeries("Knie li", ChartRenderer.palette[0], ChartRenderer.pointsOf(cs.map { it.date to it.kneeL })),
            ChartSeries("Knie re", ChartRenderer.palette[1], ChartRenderer.pointsOf(cs.map { it.date to it.kneeR })),
            ChartSeries("Wade li", ChartRenderer.palette[2], ChartRenderer.pointsOf(cs.map { it.date to it.calfL })),
            ChartSeries("Wade re", ChartRenderer.palette[3], ChartRenderer.pointsOf(cs.map { it.date to it.calfR })),
            ChartSeries("Fessel li", ChartRenderer.palette[4], ChartRenderer.pointsOf(cs.map { it.date to it.ankleL })),
            ChartSeries("Fessel re", ChartRenderer.palette[5], ChartRenderer.pointsOf(cs.map { it.date to it.ankleR })),
        ), unit = " cm")
        table(listOf("Datum", "Knie li", "Knie re", "Wade li", "Wade re", "Fessel li", "Fessel re"),
            cs.map { c ->
                listOf(Dates.fmt(c.date), c.kneeL.f(), c.kneeR.f(), c.calfL.f(), c.calfR.f(), c.ankleL.f(), c.ankleR.f())
            }, listOf(1.3f, 1f, 1f, 1f, 1f, 1f, 1f), numeric = setOf(1, 2, 3, 4, 5, 6))

        // The upper-arm table appears only when at least one entry has a value for either arm.
        if (cs.any { it.upperArmL != null || it.upperArmR != null }) {
            subheading("Oberarme (cm)")
            table(listOf("Datum", "Oberarm links", "Oberarm rechts"),
                cs.map { c -> listOf(Dates.fmt(c.date), c.upperArmL.f(), c.upperArmR.f()) },
                listOf(1f, 1f, 1f), numeric = setOf(1, 2))
        }
    }

    /**
     * Formats to one decimal place, or "–" for null; used for every circumference cell.
     */
    private fun Double?.f(): String = this?.let { "%.1f".format(it) } ?: "–"

    private fun symptomSection() {
        val pains = data.pains
        section(4, "Schmerzen und Symptome",
            "${pains.size} Tagebucheinträge auf der Schmerzskala von 0 bis 10 sowie Alltagseinschränkungen in Beruf, Schlaf, Sport und Mobilität.", coral)
        tiles(listOf(
            Tile(symptomAvg(pains) { it.pressurePain }?.let { "%.1f".format(it) } ?: "–", "Ø Druckschmerz", coral),
            Tile(symptomAvg(pains) { it.heaviness }?.let { "%.1f".format(it) } ?: "–", "Ø Schwere/Spannung", coral),
            Tile(symptomAvg(pains) { it.restPain }?.let { "%.1f".format(it) } ?: "–", "Ø Ruheschmerz", coral),
            Tile(pains.size.toString(), "Einträge", brand)
        ))
        val painChart = ChartRenderer.pointsOf(pains.map { it.date to it.pressurePain.toDouble() })
        val heavyChart = ChartRenderer.pointsOf(pains.map { it.date to it.heaviness.toDouble() })
        val restChart = ChartRenderer.pointsOf(pains.map { it.date to it.restPain.toDouble() })
        // The value axis is fixed to 0–10 here instead of being derived from the entries.
        chart("Schmerzskala VAS (0–10)", listOf(
            ChartSeries("Druck-/Berührungsschmerz", ChartRenderer.palette[0], painChart),
            ChartSeries("Schwere-/Spannungsgefühl", ChartRenderer.palette[1], heavyChart),
            ChartSeries("Ruheschmerz/Brennen", ChartRenderer.palette[3], restChart),
        ), minV = 0.0, maxV = 10.0)

        // Alltagseinschränkungen über die Zeit (Beruf/Schlaf/Sport/Mobilität)
        val limWork = ChartRenderer.pointsOf(pains.map { it.date to it.limitWork.toDouble() })
        val limSleep = ChartRenderer.pointsOf(pains.map { it.date to it.limitSleep.toDouble() })
        val limSport = ChartRenderer.pointsOf(pains.map { it.date to it.limitSport.toDouble() })
        val limMob = ChartRenderer.pointsOf(pains.map { it.date to it.limitMobility.toDouble() })
        chart("Alltagseinschränkungen (0–10)", listOf(
            ChartSeries("Beruf", ChartRenderer.palette[0], limWork),
            ChartSeries("Schlaf", ChartRenderer.palette[4], limSleep),
            ChartSeries("Sport", ChartRenderer.palette[5], limSport),
            ChartSeries("Mobilität", ChartRenderer.palette[2], limMob),
        ), minV = 0.0, maxV = 10.0)

        subheading("Schmerzskala und Symptome")
        table(listOf("Datum", "Druck", "Schwere", "Ruhe", "Symptome"),
            pains.map { e -> listOf(Dates.fmt(e.date), e.pressurePain.toString(), e.heaviness.toString(),
                e.restPain.toString(), e.symptoms.joinToString(", ")) },
            listOf(1.1f, 0.6f, 0.7f, 0.6f, 4f), numeric = setOf(1, 2, 3))
        subheading("Alltagseinschränkungen und Notizen")
        table(listOf("Datum", "Beruf", "Schlaf", "Sport", "Mobilität", "Notiz"),
            pains.map { e -> listOf(Dates.fmt(e.date), e.limitWork.toString(), e.limitSleep.toString(),
                e.limitSport.toString(), e.limitMobility.toString(), e.note) },
            listOf(1.1f, 0.6f, 0.6f, 0.6f, 0.8f, 3.3f), numeric = setOf(1, 2, 3, 4))
    }

    /**
     * Returns null for an empty list instead of the NaN that average() yields, so the tile shows
     * "–".
     */
    private fun symptomAvg(list: List<PainEntry>, sel: (PainEntry) -> Int): Double? =
        if (list.isEmpty()) null else list.map(sel).average()

    private fun photoSection() {
        // Photos grouped by date string and sorted ascending, giving one subheading per recording
        // date.
        val byDate = data.photos.groupBy { it.date }.toSortedMap()
        section(5, "Fotodokumentation",
            "${data.photos.size} standardisierte Aufnahmen an ${byDate.size} Terminen. " +
            "Datum, Uhrzeit und Ansicht sind fest im Bild verankert; der Gesichtsbereich ist ggf. unkenntlich gemacht.", brand)
        if (data.photos.isEmpty()) { paragraph("Keine Fotos vorhanden.", 9f, muted); return }

        // Two photos per row: cellW = (507 − 10) / 2 = 248.5 pt, and each image cell is 1.2 × as
        // tall, 298.2 pt.
        val cellW = (contentW - 10f) / 2
        val imgH = cellW * 1.2f
        byDate.forEach { (date, group) ->
            subheading("Aufnahmedatum ${Dates.fmt(date)}")
            // Within one date, photos are ordered by timestamp and placed in pairs.
            val sorted = group.sortedBy { it.timestamp }
            sorted.chunked(2).forEach { row ->
                ensure(imgH + 22f)
                row.forEachIndexed { i, photo ->
                    val x = margin + i * (cellW + 10f)
                    canvas!!.drawRoundRect(RectF(x, y, x + cellW, y + imgH), 6f, 6f, Paint().apply { color = surface2 })
                    photoCache[photo.id]?.let { bmp ->
                        val scale = minOf((cellW - 8f) / bmp.width, (imgH - 8f) / bmp.height)
                        val w = bmp.width * scale; val h = bmp.height * scale
                        canvas!!.drawBitmap(bmp, null, RectF(x + (cellW - w) / 2, y + (imgH - h) / 2,
                            x + (cellW + w) / 2, y + (imgH + h) / 2), Paint(Paint.FILTER_BITMAP_FLAG))
                    }
                    canvas!!.drawText("${photo.pose.label} · ${Dates.fmtDateTime(photo.timestamp)}", x, y + imgH + 11f, paint(7.5f, muted))
                }
                y += imgH + 20f
            }
        }
    }

    private fun reportSection() {
        section(6, "Persönlicher Leidensbericht",
            "Automatisch aus den Tagebucheinträgen vorformuliert; vor dem Einreichen bitte prüfen und ergänzen.", violet)
        // The report text comes from Analysis and may span pages; paragraph() breaks it line by
        // line.
        paragraph(Analysis.sufferingReport(data), 9.5f)
        y += 26f
        // Keeps the signature line and its caption together on one page, 26 pt below the report.
        ensure(46f)
        canvas!!.drawLine(margin, y + 18f, margin + 220f, y + 18f, Paint().apply { color = ink })
        canvas!!.drawText("Ort, Datum, Unterschrift", margin, y + 30f, paint(7.5f, muted))
        y += 40f
    }

    private fun documentSection() {
        val cats = DocCategory.entries
        // Required categories for which no document exists; they set the summary text and the
        // "Noch ausstehend" list.
        val missing = cats.filter { it.required && data.documents.none { d -> d.category == it } }
        section(7, "Anlagenverzeichnis",
            "${data.documents.size} Belege im Dokumenten-Safe${if (missing.isEmpty()) ", alle Pflichtnachweise vorhanden." else ", ${missing.size} Pflichtnachweise noch offen."}", teal)
        // Documents are numbered from 1 in date order, and the number column is right-aligned.
        table(listOf("Nr.", "Kategorie", "Bezeichnung", "Datum", "Notiz"),
            data.documents.sortedBy { it.date }.mapIndexed { i, d ->
                listOf((i + 1).toString(), d.category.label, d.title, Dates.fmt(d.date), d.note)
            }, listOf(0.4f, 2f, 2f, 1f, 1.5f), numeric = setOf(0))
        if (missing.isNotEmpty()) {
            subheading("Noch ausstehend")
            missing.forEach { m ->
                ensure(13f)
                canvas!!.drawCircle(margin + 4f, y + 5f, 3.2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = badC })
                canvas!!.drawText(m.label, margin + 12f, y + 8.5f, paint(8.5f)); y += 13f
            }
        }
        // Bild-Anlagen einbetten
        data.documents.filter { it.mimeType.startsWith("image/") }.forEach { d ->
            val bmp = docCache[d.id] ?: return@forEach
            // Each decodable image attachment gets its own page with a subheading naming category,
            // title and date.
            newPage()
            subheading("Anlage: ${d.category.label} · ${d.title} (${Dates.fmt(d.date)})")
            // Scales to the full content width or to the height left under the subheading minus 8
            // pt, whichever is smaller; scale may exceed 1, so small images are enlarged as well.
            val scale = minOf(contentW / bmp.width, (bottomLimit - y - 8f) / bmp.height)
            val w = bmp.width * scale; val h = bmp.height * scale
            canvas!!.drawBitmap(bmp, null, RectF(margin, y, margin + w, y + h), Paint(Paint.FILTER_BITMAP_FLAG))
            y += h
        }
    }

    private fun dailyLogAppendix() {
        val days = data.compressionDays
        section(8, "Anhang: Tagesprotokoll",
            "Alle ${days.size} dokumentierten Tage mit Tragedauer. ✓ getragen, ✗ nicht getragen (Begründung siehe Abschnitt 1).", muted)
        if (days.isEmpty()) { paragraph("Keine Einträge.", 9f, muted); return }
        // Spalten: bei einer Versorgung 4 Tage pro Zeile, bei mehreren Versorgungen
        // 2 Tage pro Zeile mit einer Subspalte je Versorgung
        val multi = data.profile.effectiveGarments.size > 1
        // More than one effective garment switches from four days per row to two, making room for
        // one subcolumn per garment.
        val dayCols = if (multi) 2 else 4
        // Day cells are 253.5 pt wide with two per row, or 126.75 pt with four.
        val cellW = contentW / dayCols
        if (multi) {
            ensure(12f)
            // The legend line names each garment's short label once above the grid, in the same
            // order as the subcolumns.
            val labels = data.profile.effectiveGarments.joinToString("  ") { "${it.short} ✓/✗ Stunden" }
            canvas!!.drawText("Je Tag: $labels", margin, y + 9f, paint(7.5f, muted)); y += 14f
        }
        // Subspalten je Tag: Datum | je Versorgung ✓/✗ + Stunden
        days.chunked(dayCols).forEachIndexed { rowIdx, row ->
            ensure(12f)
            // Every second row of days gets the light stripe, matching the look of table().
            if (rowIdx % 2 == 1) canvas!!.drawRect(RectF(margin, y, margin + contentW, y + 12f),
                Paint().apply { color = Color.parseColor("#F8FAFC") })
            row.forEachIndexed { i, d ->
                val x = margin + i * cellW + 4f
                canvas!!.drawText(Dates.fmt(d.date), x, y + 9f, paint(7.8f))
                // Subcolumns start 52 pt after the date's x position and take 40 pt each.
                var sx = x + 52f
                // A day without per-garment items falls back to its own worn flag and hours as one
                // subcolumn. Otherwise there is one subcolumn per effective garment in profile
                // order, and a garment without an item shows ✗ with no hours.
                val cells = if (d.items.isEmpty()) listOf(d.worn to d.hours)
                            else data.profile.effectiveGarments.map { t ->
                                d.items.firstOrNull { it.type == t }?.let { it.worn to it.hours } ?: (false to null) }
                cells.forEach { (worn, hours) ->
                    canvas!!.drawText(if (worn) "✓" else "✗", sx, y + 9f, paint(7.8f, if (worn) okC else badC, true))
                    // Hours are rounded to whole numbers and left blank when null.
                    canvas!!.drawText(hours?.let { "%.0f h".format(it) } ?: "", sx + 10f, y + 9f, paint(7.8f, muted))
                    sx += 40f
                }
            }
            y += 12f
        }
    }
}
