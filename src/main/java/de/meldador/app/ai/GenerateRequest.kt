package de.meldador.app.ai

import kotlinx.serialization.Serializable

/** Request-Body. */
@Serializable
data class GenerateRequest(
    val systemInstruction: Content,
    val contents: List<Content>,
    val generationConfig: GenerationConfig = GenerationConfig(),
)
