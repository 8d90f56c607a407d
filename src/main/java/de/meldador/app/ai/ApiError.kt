/*
 * Serializable error payload whose message and status each default to an empty string when absent
 * from the input.
 */
package de.meldador.app.ai

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(val message: String = "", val status: String = "")
