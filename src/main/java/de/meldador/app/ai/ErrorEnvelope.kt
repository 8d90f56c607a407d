/*
 * Serializable wrapper whose error field falls back to ApiError() when absent from the input.
 */
package de.meldador.app.ai

import kotlinx.serialization.Serializable

@Serializable
data class ErrorEnvelope(val error: ApiError = ApiError())
