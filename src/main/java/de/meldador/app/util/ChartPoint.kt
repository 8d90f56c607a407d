/*
 * Holds one dated numeric value, the unit plotted by ChartRenderer.
 */
package de.meldador.app.util

import java.time.LocalDate

data class ChartPoint(val date: LocalDate, val value: Double)
