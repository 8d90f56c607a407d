/*
 * Shows the therapy records in five tabs and swaps the whole screen for an editor form while one
 * entry is being edited. A single editing state holds the record under edit, and its runtime type
 * picks the editor. Saving calls the matching repository upsert and then clears that state;
 * cancelling only clears it. The lists read repo.data as collected state and are sorted newest
 * first by their date text. Deleting goes through the repository by id, or by date for compression
 * days. Each editor keeps a working copy in remembered state, and RecordEditor enables saving only
 * when the date parses and, where there is one, the number text converts.
 */
package de.meldador.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.EventNote
import androidx.compose.material3.Checkbox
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
import de.meldador.app.data.ActivityEntry
import de.meldador.app.data.ActivityKind
import de.meldador.app.data.CompressionOrder
import de.meldador.app.data.Dates
import de.meldador.app.data.GarmentType
import de.meldador.app.data.LipoRepository
import de.meldador.app.data.MldSession
import de.meldador.app.data.Prescription
import de.meldador.app.data.PrescriptionKind
import de.meldador.app.ui.components.ChoiceChips
import de.meldador.app.ui.components.CompressionCheckIn
import de.meldador.app.ui.components.DateField
import de.meldador.app.ui.components.EditorScreen
import de.meldador.app.ui.components.EmptyHint
import de.meldador.app.ui.components.EntryRow
import de.meldador.app.ui.components.FieldLabel
import de.meldador.app.ui.components.GradientButton
import de.meldador.app.ui.components.NumberField
import de.meldador.app.ui.components.PillTabs
import de.meldador.app.ui.components.SectionCard
import de.meldador.app.ui.components.toDoubleOrNullDe
import de.meldador.app.ui.theme.tealGradient

/** Therapie-Nachweise: Lymphdrainage, Verordnungen, Begleitmaßnahmen, Versorgungen und Kompressionstage. */
@Composable
fun TherapyScreen(repo: LipoRepository) {
    // Tab index in the order of the PillTabs labels below: 0 MLD, 1 Rezepte, 2 Maßnahmen, 3
    // Versorgung, and every other value falls into the compression-day branch. It is remembered
    // above the early return, so after an editor closes the same tab shows again.
    var tab by remember { mutableIntStateOf(0) }
    // Ein nicht-null Wert öffnet das Formular für diesen (neuen oder gespeicherten) Eintrag.
    var editing by remember { mutableStateOf<Any?>(null) }
    // While editing holds one of these four types, only the editor is composed and the function
    // returns before the tabs are drawn. Save runs the upsert first and then sets editing to null,
    // so the lists come back with the new data. A value of any other type falls through to the
    // lists.
    when (val e = editing) {
        is MldSession -> return MldEditor(e, { repo.upsertMld(it); editing = null }) { editing = null }
        is Prescription -> return PrescriptionEditor(e, { repo.upsertPrescription(it); editing = null }) { editing = null }
        is ActivityEntry -> return ActivityEditor(e, { repo.upsertActivity(it); editing = null }) { editing = null }
        is CompressionOrder -> return OrderEditor(e, { repo.upsertOrder(it); editing = null }) { editing = null }
    }
    // collectAsState recomposes this screen on each new value of repo.data, so saves and deletes
    // appear without any further refresh call.
    val data by repo.data.collectAsState()
    Column(Modifier.fillMaxSize()) {
        // The label order has to match the when branches below; reordering one without the other
        // shows the wrong list under a tab.
        PillTabs(listOf("MLD", "Rezepte", "Maßnahmen", "Versorgung", "Tage"), tab, onSelect = { tab = it })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (tab) {
                0 -> {
                    // The new session only goes into editing state with today's date. Nothing is
                    // stored until Speichern, so cancelling leaves no record behind.
                    GradientButton("Neue MLD-Sitzung", { editing = MldSession(date = Dates.today()) }, Modifier.fillMaxWidth(), gradient = tealGradient)
                    if (data.mldSessions.isEmpty()) EmptyHint("Noch keine Lymphdrainage erfasst.")
                    // Sorting compares the date strings, which orders by date only while they are
                    // stored as ISO text such as 2025-01-10. The subtitle drops blank parts, so
                    // practice "Lymphpraxis" with an empty note gives just "Lymphpraxis".
                    data.mldSessions.sortedByDescending { it.date }.forEach { s ->
                        EntryRow("${Dates.fmt(s.date)} · ${s.durationMin} min", listOf(s.practice, s.note).filter { it.isNotBlank() }.joinToString(" · "),
                            onEdit = { editing = s }, onDelete = { repo.deleteMld(s.id) })
                    }
                }
                1 -> {
                    // Prescriptions start with today as the issue date. Units, validity and doctor
                    // stay optional.
                    GradientButton("Neue Verordnung", { editing = Prescription(issueDate = Dates.today()) }, Modifier.fillMaxWidth())
                    if (data.prescriptions.isEmpty()) EmptyHint("Noch keine Verordnung erfasst.")
                    // Units of 0 and a blank validUntil are left out of the subtitle. For example,
                    // 10 units with no doctor becomes "10 Einheiten · gültig bis …" followed by
                    // the formatted date.
                    data.prescriptions.sortedByDescending { it.issueDate }.forEach { p ->
                        EntryRow("${Dates.fmt(p.issueDate)} · ${p.kind.label}",
                            listOf(if (p.units > 0) "${p.units} Einheiten" else "", p.doctor, p.validUntil.takeIf { it.isNotBlank() }?.let { "gültig bis ${Dates.fmt(it)}" } ?: "")
                                .filter { it.isNotBlank() }.joinToString(" · "),
                            onEdit = { editing = p }, onDelete = { repo.deletePrescription(p.id) })
                    }
                }
                2 -> {
                    GradientButton("Neue Maßnahme", { editing = ActivityEntry(date = Dates.today()) }, Modifier.fillMaxWidth())
                    if (data.activities.isEmpty()) EmptyHint("Noch keine Begleitmaßnahme erfasst.")
                    // Unlike the other tabs, the duration is always shown. Even "0 min" is not
                    // blank, so it survives the filter.
                    data.activities.sortedByDescending { it.date }.forEach { a ->
                        EntryRow("${Dates.fmt(a.date)} · ${a.kind.label}", listOf("${a.durationMin} min", a.note).filter { it.isNotBlank() }.joinToString(" · "),
                            onEdit = { editing = a }, onDelete = { repo.deleteActivity(a.id) })
                    }
                }
                3 -> {
                    GradientButton("Neue Versorgung", { editing = CompressionOrder(orderDate = Dates.today()) }, Modifier.fillMaxWidth())
                    if (data.orders.isEmpty()) EmptyHint("Noch keine Versorgung erfasst.")
                    // A null garment shows the heading "Versorgung". The measurement-sheet flag
                    // and the next change date add subtitle parts only when they are set.
                    data.orders.sortedByDescending { it.orderDate }.forEach { o ->
                        EntryRow("${Dates.fmt(o.orderDate)} · ${o.garment?.label ?: "Versorgung"}",
                            listOf(o.supplier, o.description, if (o.measurementSheet) "Maßblatt" else "",
                                o.nextChangeDate.takeIf { it.isNotBlank() }?.let { "Wechsel ${Dates.fmt(it)}" } ?: "")
                                .filter { it.isNotBlank() }.joinToString(" · "),
                            onEdit = { editing = o }, onDelete = { repo.deleteOrder(o.id) })
                    }
                }
                else -> {
                    // Ein vergangener Tag wird über sein Datum nachgetragen; gespeicherte Tage folgen darunter.
                    var date by remember { mutableStateOf(Dates.today()) }
                    // The date state above lives inside this when branch, so switching to another
                    // tab and back resets it to today.
                    SectionCard("Tag nachtragen", icon = Icons.AutoMirrored.Filled.EventNote, gradient = tealGradient) {
                        DateField(date, { date = it }, "Datum", Modifier.fillMaxWidth())
                    }
                    // The catch-up form appears only for a date that parses and has no stored day
                    // yet. After it is saved, none() turns false and the day moves into the list
                    // below.
                    if (Dates.parse(date) != null && data.compressionDays.none { it.date == date }) {
                        // Passing null as the existing day makes the check-in start empty, as a
                        // new entry.
                        CompressionCheckIn(date, data.profile.effectiveGarments, null, data.settings.compressionTargetHours,
                            title = "Nachtrag", onSave = { repo.upsertCompressionDay(it) })
                    }
                    if (data.compressionDays.isEmpty()) EmptyHint("Noch keine Kompressionstage dokumentiert.")
                    // Each stored day is its own editable check-in. Deleting works by date, so the
                    // date acts as the key of a compression day.
                    data.compressionDays.sortedByDescending { it.date }.forEach { d ->
                        CompressionCheckIn(d.date, data.profile.effectiveGarments, d, data.settings.compressionTargetHours,
                            title = "Tag", onSave = { repo.upsertCompressionDay(it) }, onDelete = { repo.deleteCompressionDay(d.date) })
                    }
                }
            }
        }
    }
}

/** Formular mit Speichern-Knopf; [valid] sperrt ihn. */
@Composable
private fun RecordEditor(title: String, valid: Boolean, onSave: () -> Unit, onCancel: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The content is laid out first, so the save button always comes last. valid only disables the
    // button; the field values themselves are never checked here.
    EditorScreen(title, onCancel) {
        content()
        GradientButton("Speichern", onSave, Modifier.fillMaxWidth(), enabled = valid)
    }
}

/**
 * Full-width outlined text field whose label doubles as its placeholder.
 */
@Composable
private fun TextInput(value: String, onChange: (String) -> Unit, label: String) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) })

@Composable
private fun MldEditor(initial: MldSession, onSave: (MldSession) -> Unit, onCancel: () -> Unit) {
    var s by remember { mutableStateOf(initial) }
    var minutes by remember { mutableStateOf(initial.durationMin.toString()) }
    val min = minutes.toDoubleOrNullDe()?.toInt()
    // Saving needs a parseable date and more than 0 minutes. The !! relies on the button being
    // enabled only when min is non-null.
    RecordEditor("MLD-Sitzung", Dates.parse(s.date) != null && min != null && min > 0, { onSave(s.copy(durationMin = min!!)) }, onCancel) {
        DateField(s.date, { s = s.copy(date = it) }, "Datum", Modifier.fillMaxWidth())
        TextInput(s.practice, { s = s.copy(practice = it) }, "Praxis")
        NumberField(minutes, { minutes = it }, "Dauer", Modifier.fillMaxWidth(), suffix = "min")
        TextInput(s.note, { s = s.copy(note = it) }, "Notiz (optional)")
    }
}

@Composable
private fun PrescriptionEditor(initial: Prescription, onSave: (Prescription) -> Unit, onCancel: () -> Unit) {
    var p by remember { mutableStateOf(initial) }
    // A stored 0 shows as an empty field. On save, empty or unreadable text becomes 0, so units
    // are optional and only the issue date decides whether saving is possible.
    var units by remember { mutableStateOf(if (initial.units > 0) initial.units.toString() else "") }
    RecordEditor("Verordnung", Dates.parse(p.issueDate) != null, { onSave(p.copy(units = units.toDoubleOrNullDe()?.toInt() ?: 0)) }, onCancel) {
        FieldLabel("Art")
        ChoiceChips(PrescriptionKind.entries, p.kind, { it.label }) { p = p.copy(kind = it) }
        DateField(p.issueDate, { p = p.copy(issueDate = it) }, "Ausgestellt am", Modifier.fillMaxWidth())
        DateField(p.validUntil, { p = p.copy(validUntil = it) }, "Gültig bis (optional)", Modifier.fillMaxWidth())
        NumberField(units, { units = it }, "Einheiten", Modifier.fillMaxWidth())
        TextInput(p.doctor, { p = p.copy(doctor = it) }, "Ärztin / Arzt")
        TextInput(p.note, { p = p.copy(note = it) }, "Notiz (optional)")
    }
}

@Composable
private fun ActivityEditor(initial: ActivityEntry, onSave: (ActivityEntry) -> Unit, onCancel: () -> Unit) {
    // The same minute handling as MldEditor. Here, though, 0 minutes is accepted (min >= 0), while
    // an MLD session needs more than 0.
    var a by remember { mutableStateOf(initial) }
    var minutes by remember { mutableStateOf(initial.durationMin.toString()) }
    val min = minutes.toDoubleOrNullDe()?.toInt()
    RecordEditor("Begleitmaßnahme", Dates.parse(a.date) != null && min != null && min >= 0, { onSave(a.copy(durationMin = min!!)) }, onCancel) {
        DateField(a.date, { a = a.copy(date = it) }, "Datum", Modifier.fillMaxWidth())
        FieldLabel("Art")
        ChoiceChips(ActivityKind.entries, a.kind, { it.label }) { a = a.copy(kind = it) }
        NumberField(minutes, { minutes = it }, "Dauer", Modifier.fillMaxWidth(), suffix = "min")
        TextInput(a.note, { a = a.copy(note = it) }, "Notiz (optional)")
    }
}

@Composable
private fun OrderEditor(initial: CompressionOrder, onSave: (CompressionOrder) -> Unit, onCancel: () -> Unit) {
    // There is no number field, so only the order date decides whether saving is possible. Every
    // other field is stored as typed.
    var o by remember { mutableStateOf(initial) }
    RecordEditor("Versorgung (Sanitätshaus)", Dates.parse(o.orderDate) != null, { onSave(o) }, onCancel) {
        DateField(o.orderDate, { o = o.copy(orderDate = it) }, "Bestelldatum", Modifier.fillMaxWidth())
        TextInput(o.supplier, { o = o.copy(supplier = it) }, "Sanitätshaus")
        FieldLabel("Artikel")
        ChoiceChips(GarmentType.entries, o.garment, { it.short }) { o = o.copy(garment = it) }
        TextInput(o.description, { o = o.copy(description = it) }, "Beschreibung (z. B. KKL II)")
        // toggleable makes the whole row the tap target. The Checkbox gets a null handler, so it
        // only displays the state and a tap doesn't toggle it twice.
        Row(Modifier.toggleable(o.measurementSheet) { o = o.copy(measurementSheet = it) }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(o.measurementSheet, null)
            Text("Maßblatt liegt vor")
        }
        DateField(o.nextChangeDate, { o = o.copy(nextChangeDate = it) }, "Nächster Wechsel (optional)", Modifier.fillMaxWidth())
        TextInput(o.note, { o = o.copy(note = it) }, "Notiz (optional)")
    }
}
