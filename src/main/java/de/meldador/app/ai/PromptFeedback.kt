/*
 * Serializable holder for an optional block reason, which decodes to null when the field is
 * absent.
 */
package de.meldador.app.ai

import kotlinx.serialization.Serializable

@Serializable
data class PromptFeedback(val blockReason: String? = null)
