/*
 * Holds a displayed value with its label and an optional tint colour.
 */
package de.meldador.app.ui.components

import androidx.compose.ui.graphics.Color

data class Stat(val value: String, val label: String, val tint: Color? = null)
