/*
 * Names one coloured line of points for ChartRenderer.drawLineChart.
 */
package de.meldador.app.util

data class ChartSeries(val name: String, val color: Int, val points: List<ChartPoint>)
