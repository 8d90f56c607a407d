/*
 * Serializable message content: an optional role, which defaults to null, plus a list of parts
 * that decoding requires.
 */
package de.meldador.app.ai

import kotlinx.serialization.Serializable

@Serializable
data class Content(
    val role: String? = null,
    val parts: List<Part>,
)
