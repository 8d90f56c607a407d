/*
 * Completes onboarding from a click handler. FinishOnboardingAction keeps the entered
 * measurements, the repository, the completion callback and the Compose state holders, and each
 * invoke forwards all of them to finishOnboarding. That function does nothing unless lockSet holds
 * true. Otherwise it runs one repository.update that copies the profile with the measurements and
 * diagnosis selections, sets onboardingDone and seeds the weight history when needed, and then
 * calls onDone.
 */
package de.meldador.app.ui.screens

import androidx.compose.runtime.MutableState

import de.meldador.app.data.Dates
import de.meldador.app.data.GarmentType
import de.meldador.app.data.LipoRepository
import de.meldador.app.data.LipoedemStage
import de.meldador.app.data.LipoedemType
import de.meldador.app.data.Localization
import de.meldador.app.data.WeightEntry

/**
 * Because it is a () -> Unit, an instance can be handed directly to a click parameter.
 */
class FinishOnboardingAction(
    private val heightCm: Double,
    private val startWeightKg: Double,
    private val waistCm: Double?,
    private val repository: LipoRepository,
    private val onDone: () -> Unit,
    private val pendingLocalization: MutableState<Localization?>,
    private val stage: MutableState<LipoedemStage>,
    private val type: MutableState<LipoedemType>,
    private val localization: MutableState<Localization>,
    private val garments: MutableState<List<GarmentType>>,
    private val state6: MutableState<*>,
    private val state7: MutableState<String?>,
    private val state8: MutableState<Boolean?>,
    private val state9: MutableState<Boolean?>,
    private val state10: MutableState<Boolean?>,
    private val state11: MutableState<String?>,
    private val state12: MutableState<String?>,
    private val lockSet: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The states are passed as holders, so finishOnboarding sees the selections current at click
     * time, not at construction.
     */
    override fun invoke() = finishOnboarding(heightCm, startWeightKg, waistCm, repository, onDone, pendingLocalization, stage, type, localization, garments, state6, state7, state8, state9, state10, state11, state12, lockSet)
}

/**
 * Abschluss der Ersteinrichtung: erst nach bestätigter Sperre ([lockSet]) werden Maße ([heightCm],
 * [startWeightKg], [waistCm]) und Diagnose ins Profil übernommen, das Startgewicht eingetragen und
 * [onDone] gerufen.
 */
internal fun finishOnboarding(
    heightCm: Double,
    startWeightKg: Double,
    waistCm: Double?,
    repository: LipoRepository,
    onDone: () -> Unit,
    pendingLocalization: MutableState<Localization?>,
    stage: MutableState<LipoedemStage>,
    type: MutableState<LipoedemType>,
    localization: MutableState<Localization>,
    garments: MutableState<List<GarmentType>>,
    // Vom Abschluss nicht gelesen.
    state6: MutableState<*>,
    state7: MutableState<String?>,
    state8: MutableState<Boolean?>,
    state9: MutableState<Boolean?>,
    state10: MutableState<Boolean?>,
    state11: MutableState<String?>,
    state12: MutableState<String?>,
    lockSet: MutableState<Boolean>,
) {
    // On this early return the profile is not written and onDone is not called, so a later invoke,
    // once lockSet is true, runs the whole step again.
    if (!lockSet.value) return
    // Read once so the therapy start date and the seeded weight entry get the same day.
    val today = Dates.today()
    // Existing data is kept: a non-blank therapyStartDate stays as it is, and the start weight is
    // added only when weights is empty, so with one entry already present the list is left
    // unchanged. A non-null pendingLocalization takes precedence over localization.
    repository.update { d ->
        d.copy(
            profile = d.profile.copy(
                heightCm = heightCm, startWeightKg = startWeightKg, waistCm = waistCm,
                stage = stage.value, type = type.value, localization = pendingLocalization.value ?: localization.value,
                garments = garments.value, therapyStartDate = d.profile.therapyStartDate.ifBlank { today },
                onboardingDone = true,
            ),
            weights = d.weights.ifEmpty { listOf(WeightEntry(date = today, kg = startWeightKg, note = "Startgewicht")) },
        )
    }
    // Reached only after the lock check passed and update was called.
    onDone()
}
