package de.meldador.app.ai

import kotlinx.serialization.Serializable

/** Antwort-Envelope; `candidates` kann leer sein. */
@Serializable
data class GenerateResponse(
    val candidates: List<Candidate> = emptyList(),
    val promptFeedback: PromptFeedback? = null,
)
