/*
 * Defines the named palette colours and five two-stop linear gradients, each starting at a palette
 * colour and ending at a second colour given inline. Screens pass these brushes to components, as
 * TherapyScreen does with tealGradient.
 */
package de.meldador.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Die Markenfarben, wie sie auch ChartRenderer und DossierPdfBuilder verwenden.
val Brand = Color(0xFF2F80D3)
val BrandDeep = Color(0xFF1B5FA8)
val Teal = Color(0xFF3FB5B0)
val Violet = Color(0xFF7B61FF)
val Coral = Color(0xFFFF7A59)
val Amber = Color(0xFFE0A100)

/**
 * Brush.linearGradient without start and end offsets runs across the whole drawn area, from its
 * top-left to its bottom-right corner.
 */
val brandGradient = Brush.linearGradient(listOf(Brand, BrandDeep))
val tealGradient = Brush.linearGradient(listOf(Teal, Color(0xFF2A8F8A)))
val violetGradient = Brush.linearGradient(listOf(Violet, Color(0xFF5A3FD9)))
val amberGradient = Brush.linearGradient(listOf(Amber, Color(0xFFC27C00)))
val coralGradient = Brush.linearGradient(listOf(Coral, Color(0xFFE0553A)))
