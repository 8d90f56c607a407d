/*
 * Serializable temperature and output-token limit, defaulting to 0.4 and 4096 when omitted.
 */
package de.meldador.app.ai

import kotlinx.serialization.Serializable

@Serializable
data class GenerationConfig(val temperature: Double = 0.4, val maxOutputTokens: Int = 4096)
