/*
 * Serializable user preferences; every field has a default, so decoding data that lacks a field
 * uses that default.
 */
package de.meldador.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Settings(
    val biometricLock: Boolean = true,
    val reminderEnabled: Boolean = true,
    val geminiApiKey: String = "",
    val placesApiKey: String = "",
    val compressionTargetHours: Double = 8.0,
    val weightStabilityPercent: Double = 5.0,
)
