/*
 * Serializable candidate whose content and finishReason are nullable and default to null when
 * missing.
 */
package de.meldador.app.ai

import kotlinx.serialization.Serializable

@Serializable
data class Candidate(val content: Content? = null, val finishReason: String? = null)
