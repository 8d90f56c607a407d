/*
 * Pairs a label with functions that read a nullable Double from a Circumference and return a
 * Circumference given one.
 */
package de.meldador.app.ui.screens

import de.meldador.app.data.Circumference

internal data class MeasureField(
    val label: String,
    val get: (Circumference) -> Double?,
    val set: (Circumference, Double?) -> Circumference,
)
