/*
 * Serializable text piece with a thought flag; both fields have defaults.
 */
package de.meldador.app.ai

import kotlinx.serialization.Serializable

@Serializable
data class Part(
    val text: String = "",
    val thought: Boolean = false,
)
