/*
 * Draws a dated line chart onto an Android Canvas: drawLineChart pools every series' points to fix
 * shared date and value ranges, maps them into an inset plot area, then paints grid and axis
 * labels, each series with markers, and an optional legend. pointsOf builds ChartPoint lists from
 * raw date/value pairs.
 */
package de.meldador.app.util

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import de.meldador.app.data.Dates
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Renders line charts directly onto a Canvas.
 */
object ChartRenderer {

    val palette = intArrayOf(
        Color.parseColor("#2F80D3"), Color.parseColor("#3FB5B0"), Color.parseColor("#E0A100"),
        Color.parseColor("#D64545"), Color.parseColor("#7B61FF"), Color.parseColor("#2E9E5B"),
        Color.parseColor("#B05AA5"), Color.parseColor("#5B6B7C")
    )

    fun drawLineChart(
        canvas: Canvas,
        bounds: RectF,
        series: List<ChartSeries>,
        textColor: Int = Color.DKGRAY,
        gridColor: Int = Color.parseColor("#DDE3EA"),
        textSize: Float = 10f,
        unit: String = "",
        minValueOverride: Double? = null,
        maxValueOverride: Double? = null,
        showLegend: Boolean = true
    ) {
        val allPoints = series.flatMap { it.points }
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = textColor; this.textSize = textSize }

        // With no points at all, only centred placeholder text is drawn, even when series exist
        // but are empty.
        if (allPoints.isEmpty()) {
            tp.textAlign = Paint.Align.CENTER
            canvas.drawText("Noch keine Daten", bounds.centerX(), bounds.centerY(), tp)
            return
        }

        val gp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = gridColor; strokeWidth = 1f; style = Paint.Style.STROKE }

        // The legend strip is reserved only for two or more series, matching the drawing condition
        // below.
        val legendH = if (showLegend && series.size > 1) textSize * 1.8f else 0f
        // Margins make room for value labels on the left and date labels below; textSize 10 insets
        // left by 36 and bottom by 22.
        val left = bounds.left + textSize * 3.6f
        val right = bounds.right - textSize * 0.8f
        val top = bounds.top + textSize * 0.8f + legendH
        val bottom = bounds.bottom - textSize * 2.2f
        val w = right - left
        val h = bottom - top
        // A too-small plot area returns silently, without even the placeholder text.
        if (w < 20f || h < 20f) return

        val dateMin = allPoints.minOf { it.date }
        val dateMax = allPoints.maxOf { it.date }
        // Clamped to one day so a single date avoids division by zero and maps to the left edge.
        val rangeDays = maxOf(1L, ChronoUnit.DAYS.between(dateMin, dateMax))
        var vMin = minValueOverride ?: allPoints.minOf { it.value }
        var vMax = maxValueOverride ?: allPoints.maxOf { it.value }
        // Flat data is widened by one on each side, then padded by 8 percent: values all 5 give
        // 3.84 to 6.16, and values 10 to 20 give 9.2 to 20.8.
        if (vMax - vMin < 1e-6) { vMin -= 1.0; vMax += 1.0 }
        val pad = (vMax - vMin) * 0.08
        vMin -= pad; vMax += pad
        // Overrides are re-applied after padding, so an explicit bound stays exact and only the
        // other side is padded.
        if (minValueOverride != null) vMin = minValueOverride
        if (maxValueOverride != null) vMax = maxValueOverride

        fun xPos(date: LocalDate): Float =
            left + (ChronoUnit.DAYS.between(dateMin, date).toFloat() / rangeDays.toFloat()) * w
        fun yPos(value: Double): Float =
            bottom - (((value - vMin) / (vMax - vMin)).toFloat() * h)

        // grid + axis labels
        tp.textAlign = Paint.Align.RIGHT
        for (i in 0..4) {
            val v = vMin + (vMax - vMin) * i / 4
            val y = yPos(v)
            canvas.drawLine(left, y, right, y, gp)
            canvas.drawText(formatValue(v) + unit, left - 4f, y + textSize * 0.35f, tp)
        }
        tp.textAlign = Paint.Align.CENTER
        for (i in 0..4) {
            // Integer division picks the tick days: rangeDays 10 gives offsets 0, 2, 5, 7 and 10,
            // and fewer than four days repeats ticks.
            val d = dateMin.plusDays(rangeDays * i / 4)
            val x = xPos(d)
            canvas.drawLine(x, top, x, bottom, gp)
            canvas.drawText(d.format(DateTimeFormatter.ofPattern("dd.MM.yy")), x, bottom + textSize * 1.3f, tp)
        }

        // series
        series.forEachIndexed { idx, s ->
            if (s.points.isEmpty()) return@forEachIndexed
            val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = s.color; strokeWidth = textSize * 0.25f; style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
            }
            val dp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = s.color; style = Paint.Style.FILL }
            val ip = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }

            // Sorting by date makes the path run left to right whatever the input order.
            val sorted = s.points.sortedBy { it.date }
            val path = Path()
            sorted.forEachIndexed { i, p ->
                val x = xPos(p.date); val y = yPos(p.value)
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            // translucent fill under first series only
            if (idx == 0 && sorted.size > 1) {
                // Copies the line and closes it along the bottom edge.
                val fill = Path(path)
                fill.lineTo(xPos(sorted.last().date), bottom)
                fill.lineTo(xPos(sorted.first().date), bottom)
                fill.close()
                val fp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // Keeps the series RGB but swaps the alpha, fading from 0x55 at the top to
                    // 0x05 at the bottom.
                    shader = LinearGradient(
                        0f, top, 0f, bottom,
                        (s.color and 0x00FFFFFF) or 0x55000000, (s.color and 0x00FFFFFF) or 0x05000000,
                        Shader.TileMode.CLAMP
                    )
                    style = Paint.Style.FILL
                }
                canvas.drawPath(fill, fp)
            }
            // The line is stroked after the fill so it lies on top, and the ring markers are drawn
            // last.
            canvas.drawPath(path, lp)
            sorted.forEach { p ->
                canvas.drawCircle(xPos(p.date), yPos(p.value), textSize * 0.38f, dp)
                canvas.drawCircle(xPos(p.date), yPos(p.value), textSize * 0.18f, ip)
            }
        }

        // legend
        if (showLegend && series.size > 1) {
            tp.textAlign = Paint.Align.LEFT
            var lx = left
            val ly = bounds.top + textSize
            series.forEach { s ->
                val sw = android.graphics.Paint().apply { color = s.color }
                canvas.drawRect(lx, ly - textSize * 0.7f, lx + textSize * 0.9f, ly + textSize * 0.2f, sw)
                canvas.drawText(s.name, lx + textSize * 1.2f, ly, tp)
                // Advances past the swatch, the gap, the label width and one textSize of spacing.
                lx += textSize * 1.6f + tp.measureText(s.name) + textSize
            }
        }
    }

    /**
     * Whole numbers print without decimals and others with one, so 12.0 gives 12 and 9.2 gives
     * 9.2, using the default locale's separator.
     */
    private fun formatValue(v: Double): String =
        if (v == kotlin.math.floor(v) || v == kotlin.math.ceil(v)) String.format("%.0f", v) else String.format("%.1f", v)

    /**
     * Drops entries whose date is null or parses to null, or whose value is null, and keeps input
     * order.
     */
    fun pointsOf(entries: List<Pair<String?, Double?>>): List<ChartPoint> =
        entries.mapNotNull { (d, v) ->
            val date = d?.let(Dates::parse)
            if (date != null && v != null) ChartPoint(date, v) else null
        }
}
