/*
 * Holds one user's profile (contact data, body measurements, stage, type and localization,
 * compression garments, therapy and doctor details) as an immutable serializable value. Every
 * field has a default, so decoding accepts records with absent keys.
 */
package de.meldador.app.data

import kotlinx.serialization.Serializable

/**
 * effectiveGarments has only a getter and no backing field, so it is not serialized and is
 * recomputed from garments and localization on each read.
 */
@Serializable
data class Profile(
    val fullName: String = "",
    val email: String = "",
    val phone: String = "",
    val birthDate: String = "",
    val heightCm: Double = 0.0,
    val startWeightKg: Double = 0.0,
    val waistCm: Double? = null,
    val stage: LipoedemStage = LipoedemStage.I,
    val type: LipoedemType = LipoedemType.TYP_II,
    val localization: Localization = Localization.BEINE,
    val garments: List<GarmentType> = emptyList(),
    val therapyStartDate: String = "",
    val doctorName: String = "",
    val doctorSpecialty: String = "",
    val doctorContact: String = "",
    val firstDiagnosisDate: String = "",
    val onboardingDone: Boolean = false,
) {
    // Without chosen garments, falls back to the ones suggested for the localization.
    val effectiveGarments: List<GarmentType>
        get() = garments.takeIf { it.isNotEmpty() } ?: GarmentType.forLocalization(localization)
}
