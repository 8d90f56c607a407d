/*
 * Renders the diagnosis part of onboarding into a column: chip choices for stage, type and
 * localization, each followed by the chosen entry's description, then the prescribed compression
 * garment picker. All four selections are read from and written to the MutableState holders passed
 * in, so the values live with the caller and writing them recomposes this section.
 */
package de.meldador.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.meldador.app.data.GarmentType
import de.meldador.app.data.LipoedemStage
import de.meldador.app.data.LipoedemType
import de.meldador.app.data.Localization
import de.meldador.app.ui.components.ChoiceChips
import de.meldador.app.ui.components.FieldLabel
import de.meldador.app.ui.components.GarmentPicker

private class OnboardingDiagnosisSection(
    private val stageState: MutableState<LipoedemStage>,
    private val typeState: MutableState<LipoedemType>,
    private val localizationState: MutableState<Localization>,
    private val garmentsState: MutableState<List<GarmentType>>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) { FieldLabel("Initial diagnostiziertes Stadium"); ChoiceChips(LipoedemStage.entries, stageState.value, { it.label }, { stageState.value = it })
        // The description reads the current stage value, so it follows the chip selection on the
        // next recomposition.
        Text(stageState.value.description, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp, bottom = 12.dp)) ; FieldLabel("Typ"); ChoiceChips(LipoedemType.entries, typeState.value, { it.label }, { typeState.value = it })
        // Choosing a localization also resets the garments to the defaults for it.
        Text(typeState.value.description, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp, bottom = 12.dp)) ; FieldLabel("Lokalisation"); ChoiceChips(Localization.entries, localizationState.value, { it.label }, { localizationState.value = it; garmentsState.value = GarmentType.forLocalization(it) })
        Spacer(Modifier.height(12.dp)); FieldLabel("Verordnete Kompressionsversorgung")
        Text("Jede gewählte Versorgung wird täglich getrennt abgefragt, z. B. Leggings und Armstrümpfe.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // The picker receives the current localization along with the selection, and its callback
        // replaces the whole garment list rather than adding one item.
        GarmentPicker(garmentsState.value, localizationState.value, { garmentsState.value = it })
    }
}
