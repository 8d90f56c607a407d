/*
 * Bundles all of the app's stored records into one serializable value, so kotlinx.serialization
 * can encode or decode it as a whole.
 */
package de.meldador.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a new instance starts with empty lists and a default profile
 * and settings, and decoding input that lacks a property falls back to that default.
 */
@Serializable
data class AppData(
    val profile: Profile = Profile(),
    val compressionDays: List<CompressionDay> = emptyList(),
    val orders: List<CompressionOrder> = emptyList(),
    val mldSessions: List<MldSession> = emptyList(),
    val prescriptions: List<Prescription> = emptyList(),
    val activities: List<ActivityEntry> = emptyList(),
    val weights: List<WeightEntry> = emptyList(),
    val circumferences: List<Circumference> = emptyList(),
    val pains: List<PainEntry> = emptyList(),
    val photos: List<PhotoEntry> = emptyList(),
    val documents: List<DocumentEntry> = emptyList(),
    val settings: Settings = Settings(),
)
