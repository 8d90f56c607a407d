/*
 * Draws a full-width, 200 dp high line chart. It passes the Compose canvas's underlying Android
 * canvas to ChartRenderer.drawLineChart, along with theme colours as ARGB ints and an 11 sp label
 * size in pixels.
 */
package de.meldador.app.ui.components

import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.meldador.app.util.ChartRenderer
import de.meldador.app.util.ChartSeries

@Composable
fun LineChart(
    series: List<ChartSeries>,
    modifier: Modifier = Modifier,
    unit: String = "",
    minValue: Double? = null,
    maxValue: Double? = null
) {
    // Theme colours are read here in composable scope rather than inside the draw lambda; the grid
    // uses the outline colour at 40% alpha.
    val textArgb = MaterialTheme.colorScheme.onSurfaceVariant.toArgb()
    val gridArgb = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f).toArgb()
    // Density is captured here so the label size can be converted from sp to pixels inside the
    // draw block.
    val density = LocalDensity.current
    Canvas(modifier.fillMaxWidth().height(200.dp)) {
        // The drawing rectangle covers the whole canvas, from 0,0 to its measured size, and the
        // optional min/max bounds are passed on unchanged.
        ChartRenderer.drawLineChart(
            drawContext.canvas.nativeCanvas,
            RectF(0f, 0f, size.width, size.height),
            series, textArgb, gridArgb,
            textSize = with(density) { 11.sp.toPx() },
            unit = unit,
            minValueOverride = minValue,
            maxValueOverride = maxValue
        )
    }
}
