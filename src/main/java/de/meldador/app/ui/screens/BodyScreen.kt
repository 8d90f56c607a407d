/*
 * Shows a two-tab body tracking screen. The weight tab shows start and current weight, deviation,
 * BMI, a chart and a weekly entry form. The circumference tab shows grouped charts, a list of all
 * measurements and an editor. Both tabs collect repo.data as Compose state and write through the
 * repository's upsert and delete calls. The measureFields table pairs each label with a getter and
 * a copy-based setter on Circumference, so the editor builds its inputs and writes values back by
 * index over one shared list order.
 */
package de.meldador.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.MonitorWeight
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.meldador.app.data.Analysis
import de.meldador.app.data.Circumference
import de.meldador.app.data.Dates
import de.meldador.app.data.LipoRepository
import de.meldador.app.data.WeightEntry
import de.meldador.app.ui.components.DateField
import de.meldador.app.ui.components.EditorScreen
import de.meldador.app.ui.components.EmptyHint
import de.meldador.app.ui.components.EntryRow
import de.meldador.app.ui.components.ExpandableSectionCard
import de.meldador.app.ui.components.GradientButton
import de.meldador.app.ui.components.KeyValueRow
import de.meldador.app.ui.components.LineChart
import de.meldador.app.ui.components.NumberField
import de.meldador.app.ui.components.PillTabs
import de.meldador.app.ui.components.SectionCard
import de.meldador.app.ui.components.toDoubleOrNullDe
import de.meldador.app.ui.components.toFieldText
import de.meldador.app.ui.theme.tealGradient
import de.meldador.app.ui.theme.violetGradient
import de.meldador.app.util.ChartRenderer
import de.meldador.app.util.ChartSeries
import kotlin.math.abs

/** Messstellen mit Lese- und Schreibzugriff auf die jeweilige Circumference-Eigenschaft. */
private val measureFields = listOf(
    MeasureField("Taille (schmalste Stelle)", { it.waist }, { c, d -> c.copy(waist = d) }),
    MeasureField("Hüfte / Gesäß (breiteste Stelle)", { it.hip }, { c, d -> c.copy(hip = d) }),
    MeasureField("Oberschenkel oben links", { it.thighUpperL }, { c, d -> c.copy(thighUpperL = d) }),
    MeasureField("Oberschenkel oben rechts", { it.thighUpperR }, { c, d -> c.copy(thighUpperR = d) }),
    MeasureField("Oberschenkel Mitte links", { it.thighMidL }, { c, d -> c.copy(thighMidL = d) }),
    MeasureField("Oberschenkel Mitte rechts", { it.thighMidR }, { c, d -> c.copy(thighMidR = d) }),
    MeasureField("Knie links", { it.kneeL }, { c, d -> c.copy(kneeL = d) }),
    MeasureField("Knie rechts", { it.kneeR }, { c, d -> c.copy(kneeR = d) }),
    MeasureField("Wade links (breiteste Stelle)", { it.calfL }, { c, d -> c.copy(calfL = d) }),
    MeasureField("Wade rechts (breiteste Stelle)", { it.calfR }, { c, d -> c.copy(calfR = d) }),
    MeasureField("Fessel links", { it.ankleL }, { c, d -> c.copy(ankleL = d) }),
    MeasureField("Fessel rechts", { it.ankleR }, { c, d -> c.copy(ankleR = d) }),
    MeasureField("Oberarm links", { it.upperArmL }, { c, d -> c.copy(upperArmL = d) }),
    MeasureField("Oberarm rechts", { it.upperArmR }, { c, d -> c.copy(upperArmR = d) })
)

/** Gewicht (Stabilitaet/BMI) und Umfangsmessungen (Progress-Charts). */
@Composable
fun BodyScreen(repo: LipoRepository) {
    // The selected tab index is kept across recompositions: 0 shows the weight tab, and any other
    // value shows the circumference tab.
    var tab by remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // The label order must match the when branches below, because the selected index picks
        // both the highlighted pill and the tab content.
        PillTabs(listOf("Gewicht", "Umfänge"), tab, onSelect = { tab = it })
        when (tab) {
            0 -> WeightTab(repo)
            else -> CircumferenceTab(repo)
        }
    }
}

@Composable
private fun WeightTab(repo: LipoRepository) {
    // Each new value emitted by repo.data recomposes the whole tab, so the stats, chart and list
    // always reflect the same snapshot.
    val data by repo.data.collectAsState()
    var date by remember { mutableStateOf(Dates.today()) }
    // The weight is kept as raw text, so partial input can be typed before it parses; it is only
    // converted when validating and saving.
    var kg by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }

    // dev and stable are nullable and are shown as "-" or no warning when null; these values are
    // recomputed from data on every recomposition.
    val dev = Analysis.weightDeviationPercent(data)
    val stable = Analysis.weightStable(data)
    // The BMI check uses the last weight and the last circumference waist in list order, not by
    // date; either argument is null when its list is empty.
    val gba = Analysis.gbaCheck(data.profile, data.weights.lastOrNull()?.kg, data.circumferences.lastOrNull()?.waist)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionCard("Gewichtsstabilität", icon = Icons.Filled.MonitorWeight) {
            KeyValueRow("Startgewicht", "%.1f kg".format(data.profile.startWeightKg))
            KeyValueRow("Aktuell", data.weights.lastOrNull()?.let { "%.1f kg (%s)".format(it.kg, Dates.fmt(it.date)) } ?: "-")
            // The %+ flag always prints a sign, so a deviation of 2.34 shows as "+2.3 %" and -5.27
            // shows as "-5.3 %".
            KeyValueRow("Abweichung", dev?.let { "%+.1f %%".format(it) } ?: "-")
            KeyValueRow("Aktueller BMI", gba.bmi?.let { "%.1f".format(it) } ?: "-")
            // Comparing with false means a null result (stability unknown) shows no warning; only
            // an explicit false does.
            if (stable == false) {
                Spacer(Modifier.height(6.dp))
                // abs(dev ?: 0.0) prints the magnitude only, so -5.27 shows as "5.3 %"; the
                // threshold from settings is printed without decimals.
                Text("Warnung: Die Abweichung von %.1f %% überschreitet das Stabilitätskriterium von %.0f %%. Die Krankenkasse fordert ein stabiles Gewicht über den gesamten 6-Monats-Zeitraum.".format(abs(dev ?: 0.0), data.settings.weightStabilityPercent),
                    color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
        }
        SectionCard("Verlauf", icon = Icons.Filled.ShowChart, gradient = tealGradient) {
            // Weights are passed as (date, kg) pairs in list order as a single series using the
            // first palette colour.
            LineChart(listOf(ChartSeries("Gewicht", ChartRenderer.palette[0],
                ChartRenderer.pointsOf(data.weights.map { it.date to it.kg }))), unit = " kg")
        }
        SectionCard("Wöchentlicher Eintrag", icon = Icons.Filled.AddCircle, gradient = violetGradient) {
            DateField(date, { date = it }, "Datum", Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            NumberField(kg, { kg = it }, "Gewicht", Modifier.fillMaxWidth(), suffix = "kg")
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(note, { note = it }, label = { Text("Notiz (optional)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            Spacer(Modifier.height(8.dp))
            // Speichern nur bei plausiblem Gewicht zwischen 30 und 350 kg.
            val valid = kg.toDoubleOrNullDe()?.let { it in 30.0..350.0 } ?: false
            // The !! relies on the enabled flag, because the button can only be clicked while the
            // text parses to a value from 30 to 350. The date is kept after saving while the
            // weight and note are cleared.
            Button(onClick = {
                repo.upsertWeight(WeightEntry(date = date, kg = kg.toDoubleOrNullDe()!!, note = note))
                kg = ""; note = ""
            }, enabled = valid, modifier = Modifier.fillMaxWidth()) { Text("Gewicht speichern") }
        }
        ExpandableSectionCard("Alle Gewichtseinträge", "${data.weights.size} Einträge") {
            // With an empty list the hint shows, and the forEach below draws nothing.
            if (data.weights.isEmpty()) EmptyHint("Noch keine Gewichtseinträge.")
            // Entries are listed newest date first; deletion goes by id, not by position, so the
            // sort order does not matter to the repository.
            data.weights.sortedByDescending { it.date }.forEach { w ->
                EntryRow("${Dates.fmt(w.date)} · %.1f kg".format(w.kg), w.note, null, { repo.deleteWeight(w.id) })
            }
        }
    }
}

@Composable
private fun CircumferenceTab(repo: LipoRepository) {
    val data by repo.data.collectAsState()
    // A null value shows the overview; a non-null value is the measurement being edited or
    // created.
    var editing by remember { mutableStateOf<Circumference?>(null) }
    // Copying into a local val allows a smart cast, which the delegated var cannot get.
    val e = editing
    if (e != null) {
        CircumferenceEditor(e, onSave = { repo.upsertCircumference(it); editing = null }, onCancel = { editing = null })
        // The early return replaces the entire overview with the editor until onSave or onCancel
        // sets editing back to null.
        return
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // A new measurement starts with today's date and every other property at its Circumference
        // default.
        GradientButton("Neue Umfangsmessung", { editing = Circumference(date = Dates.today()) }, modifier = Modifier.fillMaxWidth())
        Text("Messanleitung: Morgens vor dem Anziehen der Kompression messen, Maßband waagerecht und ohne Zug anlegen. Immer an denselben Stellen messen (alle 2-4 Wochen).",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)

        // Each series maps every measurement to a (date, value) pair for one site, and uses
        // palette entries 0 to 3.
        SectionCard("Oberschenkel-Verlauf", icon = Icons.Filled.Straighten) {
            LineChart(listOf(
                ChartSeries("OS oben li", ChartRenderer.palette[0], ChartRenderer.pointsOf(data.circumferences.map { it.date to it.thighUpperL })),
                ChartSeries("OS oben re", ChartRenderer.palette[1], ChartRenderer.pointsOf(data.circumferences.map { it.date to it.thighUpperR })),
                ChartSeries("OS Mitte li", ChartRenderer.palette[2], ChartRenderer.pointsOf(data.circumferences.map { it.date to it.thighMidL })),
                ChartSeries("OS Mitte re", ChartRenderer.palette[3], ChartRenderer.pointsOf(data.circumferences.map { it.date to it.thighMidR }))
            ), unit = " cm")
        }
        SectionCard("Unterschenkel-Verlauf", icon = Icons.Filled.Straighten, gradient = tealGradient) {
            // Six series index palette entries 0 to 5, so ChartRenderer.palette must hold at least
            // six colours.
            LineChart(listOf(
                ChartSeries("Knie li", ChartRenderer.palette[0], ChartRenderer.pointsOf(data.circumferences.map { it.date to it.kneeL })),
                ChartSeries("Knie re", ChartRenderer.palette[1], ChartRenderer.pointsOf(data.circumferences.map { it.date to it.kneeR })),
                ChartSeries("Wade li", ChartRenderer.palette[2], ChartRenderer.pointsOf(data.circumferences.map { it.date to it.calfL })),
                ChartSeries("Wade re", ChartRenderer.palette[3], ChartRenderer.pointsOf(data.circumferences.map { it.date to it.calfR })),
                ChartSeries("Fessel li", ChartRenderer.palette[4], ChartRenderer.pointsOf(data.circumferences.map { it.date to it.ankleL })),
                ChartSeries("Fessel re", ChartRenderer.palette[5], ChartRenderer.pointsOf(data.circumferences.map { it.date to it.ankleR }))
            ), unit = " cm")
        }
        SectionCard("Taille / Hüfte", icon = Icons.Filled.Straighten, gradient = violetGradient) {
            LineChart(listOf(
                ChartSeries("Taille", ChartRenderer.palette[0], ChartRenderer.pointsOf(data.circumferences.map { it.date to it.waist })),
                ChartSeries("Hüfte", ChartRenderer.palette[1], ChartRenderer.pointsOf(data.circumferences.map { it.date to it.hip }))
            ), unit = " cm")
        }
        ExpandableSectionCard("Alle Messungen", "${data.circumferences.size} Messungen") {
            if (data.circumferences.isEmpty()) EmptyHint("Noch keine Messung erfasst.")
            // The summary lists only waist, hip, upper thighs and calves, skipping null values;
            // for example, 80.5 and 102.0 give "Taille 80.5 · Hüfte 102.0 cm", and a record with
            // none of these gives just " cm".
            data.circumferences.sortedByDescending { it.date }.forEach { c ->
                val summary = listOfNotNull(
                    c.waist?.let { "Taille $it" }, c.hip?.let { "Hüfte $it" },
                    c.thighUpperL?.let { "OS li $it" }, c.thighUpperR?.let { "OS re $it" },
                    c.calfL?.let { "Wade li $it" }, c.calfR?.let { "Wade re $it" }
                ).joinToString(" · ") + " cm"
                // onEdit puts the stored record into editing, which swaps this tab to the editor
                // on the next recomposition.
                EntryRow(Dates.fmt(c.date), summary, onEdit = { editing = c }, onDelete = { repo.deleteCircumference(c.id) })
            }
        }
    }
}

/** Formular fuer eine Umfangsmessung: ein Eingabefeld je Messstelle. */
@Composable
private fun CircumferenceEditor(c: Circumference, onSave: (Circumference) -> Unit, onCancel: () -> Unit) {
    // remember has no key, so draft is seeded from c only when the editor enters composition. The
    // editor leaves composition whenever editing returns to null.
    var draft by remember { mutableStateOf(c) }
    // Texts are seeded once from c, unrounded. From then on the measurements live only as text until
    // save, while date and note go straight into draft.
    val texts = remember {
        // The list index matches the measureFields index, and a missing value becomes an empty
        // field.
        mutableStateOf(measureFields.map { f -> f.get(c)?.toFieldText().orEmpty() })
    }
    EditorScreen("Umfangsmessung", onCancel) {
        DateField(draft.date, { draft = draft.copy(date = it) }, "Messdatum", Modifier.fillMaxWidth())
        // chunked(2) lays the fourteen fields out as seven rows of two. The expression rowIdx * 2
        // + i maps back to the flat index, so row 3, column 1 gives 7, which is "Knie rechts".
        measureFields.chunked(2).forEachIndexed { rowIdx, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                row.forEachIndexed { i, f ->
                    val idx = rowIdx * 2 + i
                    // A new list is assigned instead of mutating in place, because the state only
                    // recomposes when it receives a value that differs from the old one.
                    NumberField(texts.value[idx], { v -> texts.value = texts.value.toMutableList().also { it[idx] = v } }, f.label, Modifier.weight(1f), suffix = "cm")
                }
            }
        }
        // The note, like the date, is copied into draft on every change, not held as separate
        // text.
        OutlinedTextField(draft.note, { draft = draft.copy(note = it) }, label = { Text("Notiz (optional)") }, modifier = Modifier.fillMaxWidth())
        Button(onClick = {
            var out = draft
            measureFields.forEachIndexed { i, f -> out = f.set(out, texts.value[i].toDoubleOrNullDe()) }
            onSave(out)
        }, modifier = Modifier.fillMaxWidth()) { Text("Messung speichern") }
    }
}
