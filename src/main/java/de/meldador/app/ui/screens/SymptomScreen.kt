/*
 * Shows a pain and symptom diary: an overview with two line charts and a list of entries, plus a
 * full-screen editor for one entry. SymptomScreen collects repo.data as state, so each new value
 * the repository publishes redraws the charts and the list. The single editing state picks which
 * view is shown: setting it to a new or existing PainEntry opens PainEditor, and saving or
 * cancelling sets it back to null. PainEditor edits its own working copy and passes it on only
 * through onSave, so cancelling leaves the repository untouched.
 */
package de.meldador.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessibilityNew
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.meldador.app.data.Dates
import de.meldador.app.data.LipoRepository
import de.meldador.app.data.PainEntry
import de.meldador.app.data.SymptomTags
import de.meldador.app.ui.components.DateField
import de.meldador.app.ui.components.EditorScreen
import de.meldador.app.ui.components.EmptyHint
import de.meldador.app.ui.components.EntryRow
import de.meldador.app.ui.components.ExpandableSectionCard
import de.meldador.app.ui.components.GradientButton
import de.meldador.app.ui.components.LineChart
import de.meldador.app.ui.components.SectionCard
import de.meldador.app.ui.theme.coralGradient
import de.meldador.app.ui.theme.tealGradient
import de.meldador.app.ui.theme.violetGradient
import de.meldador.app.util.ChartRenderer
import de.meldador.app.util.ChartSeries
import kotlin.math.roundToInt

@Composable
fun SymptomScreen(repo: LipoRepository) {
    val data by repo.data.collectAsState()
    var editing by remember { mutableStateOf<PainEntry?>(null) }

    // While an entry is being edited, the editor replaces the overview
    if (editing != null) {
        // The !! is needed because a delegated property cannot be smart-cast; the null check above
        // guarantees a value here. Save upserts the edited entry and then closes the editor, while
        // cancel only closes it.
        PainEditor(editing!!, { repo.upsertPain(it); editing = null }) { editing = null }
        // Returning here skips the overview layout for this composition.
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The new entry is dated today and reaches the repository only if it is saved in the
        // editor.
        GradientButton("Neuer Tagebucheintrag", { editing = PainEntry(date = Dates.today()) }, modifier = Modifier.fillMaxWidth())

        SectionCard("Schmerzverlauf (VAS 0-10)", gradient = coralGradient, icon = Icons.Default.Favorite) {
            // Each series turns every diary entry into a (date, value) pair, widening the Int
            // score to Double. The fixed 0 to 10 range keeps the scale the same whatever values
            // are present.
            LineChart(listOf(
                ChartSeries("Druckschmerz", ChartRenderer.palette[0], ChartRenderer.pointsOf(data.pains.map { it.date to it.pressurePain.toDouble() })),
                ChartSeries("Schwere/Spannung", ChartRenderer.palette[1], ChartRenderer.pointsOf(data.pains.map { it.date to it.heaviness.toDouble() })),
                ChartSeries("Ruheschmerz", ChartRenderer.palette[3], ChartRenderer.pointsOf(data.pains.map { it.date to it.restPain.toDouble() })),
            ), minValue = 0.0, maxValue = 10.0)
        }
        SectionCard("Alltagseinschränkungen (0-10)", gradient = violetGradient, icon = Icons.Default.AccessibilityNew) {
            // Same scheme as the pain chart, with one series per everyday limitation.
            LineChart(listOf(
                ChartSeries("Beruf", ChartRenderer.palette[0], ChartRenderer.pointsOf(data.pains.map { it.date to it.limitWork.toDouble() })),
                ChartSeries("Schlaf", ChartRenderer.palette[4], ChartRenderer.pointsOf(data.pains.map { it.date to it.limitSleep.toDouble() })),
                ChartSeries("Sport", ChartRenderer.palette[5], ChartRenderer.pointsOf(data.pains.map { it.date to it.limitSport.toDouble() })),
                ChartSeries("Mobilität", ChartRenderer.palette[2], ChartRenderer.pointsOf(data.pains.map { it.date to it.limitMobility.toDouble() })),
            ), minValue = 0.0, maxValue = 10.0)
        }

        ExpandableSectionCard("Tagebucheinträge", "${data.pains.size} Einträge", Icons.Default.ListAlt, initiallyExpanded = true) {
            // The hint appears only for an empty list; the loop below then draws nothing.
            if (data.pains.isEmpty()) EmptyHint("Noch keine Einträge. Dokumentieren Sie Schmerzen und Symptome täglich oder wöchentlich.")
            // Sorting makes a new list, newest date first, and leaves the stored order as it is.
            // The subtitle joins the symptoms and the note with " · " and drops whichever is
            // empty. For example, symptoms [A, B] with a blank note give "A, B", and both empty
            // give an empty string.
            data.pains.sortedByDescending { it.date }.forEach { e ->
                val details = listOfNotNull(
                    e.symptoms.takeIf { it.isNotEmpty() }?.joinToString(", "),
                    e.note.takeIf { it.isNotBlank() },
                ).joinToString(" · ")
                // Edit opens this entry in the editor. Delete removes it by id at once, with no
                // confirmation step in this code.
                EntryRow(
                    title = "${Dates.fmt(e.date)} · Druck ${e.pressurePain} · Schwere ${e.heaviness} · Ruhe ${e.restPain}",
                    subtitle = details,
                    onEdit = { editing = e },
                    onDelete = { repo.deletePain(e.id) },
                )
            }
        }
    }
}

@Composable
private fun PainEditor(initial: PainEntry, onSave: (PainEntry) -> Unit, onCancel: () -> Unit) {
    // This state is remembered without a key, so it takes its value from initial only when the
    // editor first enters composition. Every later change replaces it through copy.
    var d by remember { mutableStateOf(initial) }
    EditorScreen("Schmerz- & Symptomtagebuch", onBack = onCancel) {
        DateField(d.date, { d = d.copy(date = it) }, "Datum", Modifier.fillMaxWidth())

        SectionCard("Schmerzskala (VAS)", gradient = coralGradient, icon = Icons.Default.Favorite) {
            // The slider delivers a Float, and roundToInt snaps it to a whole scale step. For
            // example, 6.4 becomes 6 and 6.5 becomes 7.
            LipoSliderField("Stärkster Druckschmerz", d.pressurePain.toFloat(), { d = d.copy(pressurePain = it.roundToInt()) }, 0f..10f)
            LipoSliderField("Schweregefühl / Spannung", d.heaviness.toFloat(), { d = d.copy(heaviness = it.roundToInt()) }, 0f..10f)
            LipoSliderField("Ruheschmerz", d.restPain.toFloat(), { d = d.copy(restPain = it.roundToInt()) }, 0f..10f)
        }

        SectionCard("Symptome (Schnellauswahl)", gradient = tealGradient, icon = Icons.Default.Sell) {
            // ChipPicker gets the current symptom list and hands back a replacement list, which is
            // copied into the working entry.
            ChipPicker(SymptomTags.all, d.symptoms) { d = d.copy(symptoms = it) }
        }

        SectionCard("Alltagseinschränkungen", gradient = violetGradient, icon = Icons.Default.AccessibilityNew) {
            LipoSliderField("Beruf / Hausarbeit", d.limitWork.toFloat(), { d = d.copy(limitWork = it.roundToInt()) }, 0f..10f)
            LipoSliderField("Sport / Bewegung", d.limitSport.toFloat(), { d = d.copy(limitSport = it.roundToInt()) }, 0f..10f)
            LipoSliderField("Schlaf", d.limitSleep.toFloat(), { d = d.copy(limitSleep = it.roundToInt()) }, 0f..10f)
            LipoSliderField("Mobilität / Beweglichkeit", d.limitMobility.toFloat(), { d = d.copy(limitMobility = it.roundToInt()) }, 0f..10f)
        }
        // A blank note is left out of the entry's subtitle in the list view.
        OutlinedTextField(value = d.note, onValueChange = { d = d.copy(note = it) }, label = { Text("Notiz") }, modifier = Modifier.fillMaxWidth(), minLines = 3)

        Spacer(Modifier.height(4.dp))
        // Hands over the working copy as it is at the moment of the tap.
        GradientButton("Speichern", { onSave(d) }, modifier = Modifier.fillMaxWidth())
    }
}
