/*
 * Shows a Compose check-in card that records, for one date, whether each compression garment was
 * worn, and a chip picker for choosing garments by body region. CompressionCheckIn keeps form
 * state keyed to the date and moves through four views: a read-only summary, a yes/no question, a
 * per-garment hours/reason form, or a single-reason form. The chosen form state becomes
 * GarmentWear items, which go to CompressionDay.fromItems and then to onSave. startEdit must run
 * before either form appears, because it seeds the worn, hours and reason maps from the stored
 * day. GarmentPicker turns a Localization into body regions and reports each toggled type through
 * onChange.
 */
package de.meldador.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.meldador.app.data.Ampel
import de.meldador.app.data.BodyRegion
import de.meldador.app.data.CompressionDay
import de.meldador.app.data.Dates
import de.meldador.app.data.GarmentType
import de.meldador.app.data.GarmentWear
import de.meldador.app.data.Localization
import de.meldador.app.ui.theme.coralGradient
import de.meldador.app.ui.theme.tealGradient

/**
 * Reason presets for both the per-garment form and the single "Nein" form; tapping one replaces
 * the reason text, which the text field beside it can still edit.
 */
private val REASONS = listOf(
    "Hautirritation", "Offene Stelle / Wunde", "Hitze",
    "Versorgung defekt", "Krankheit", "Sonstiges",
)
/**
 * Hour presets are kept as strings so a chip tap writes into the same hours text map that the
 * NumberField edits.
 */
private val HOUR_CHIPS = listOf("4", "6", "8", "10", "12", "14")

/**
 * Kompressions-Erfassung für einen oder mehrere Garment-Typen:
 * - Zuerst eine Ja/Nein-Frage.
 * - Danach pro Versorgung ein eigener Block; bei mehreren lässt sich jede
 *   Versorgung einzeln als getragen/nicht getragen markieren (z.B.
 *   Strumpfhose an, Armstrumpf nicht).
 * Gespeicherte Einträge werden schreibgeschützt angezeigt und lassen sich
 * ändern oder löschen.
 */
@Composable
fun CompressionCheckIn(
    date: String,
    garments: List<GarmentType>,
    /** Gespeicherter Tageseintrag, falls vorhanden. */
    day: CompressionDay?,
    /** Voreinstellung für die Stundenzahl. */
    defaultHours: Double,
    title: String = "Check-in",
    onSave: (CompressionDay) -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    // An empty garment list falls back to one STRUMPFHOSE entry, so gs is never empty and
    // gs.first() below cannot throw.
    val gs = garments.ifEmpty { listOf(GarmentType.STRUMPFHOSE) }
    // editing becomes true only through "Ändern" on a saved day and hides the read-only summary.
    // wearExpanded picks the input view: null shows the question, true the per-garment form, false
    // the single-reason form. All state is remembered per date, so a new date resets it, but a
    // change to garments or defaultHours alone does not.
    var editing by remember(date) { mutableStateOf(false) }

    // Bearbeitungs-/Eingabe-Zustand, pro Garment-Typ.
    var wearExpanded by remember(date) { mutableStateOf<Boolean?>(null) }
    // These initial maps only matter until startEdit replaces them, which happens before either
    // form is shown; lookups elsewhere still fall back with ?: for types missing from a map.
    var worn by remember(date) { mutableStateOf<Map<GarmentType, Boolean>>(gs.associateWith { true }) }
    var hours by remember(date) { mutableStateOf<Map<GarmentType, String>>(gs.associateWith { defaultHours.toFieldText() }) }
    var reason by remember(date) { mutableStateOf<Map<GarmentType, String>>(gs.associateWith { "" }) }
    // singleReason is the only reason in the "Nein" form, and in save() it is the fallback for any
    // per-garment reason left blank.
    var singleReason by remember(date) { mutableStateOf("") }

    fun startEdit(wornAnswer: Boolean) {
        wearExpanded = wornAnswer
        // If the stored day has several items of one type, associateBy keeps the last one.
        val byType = day?.items?.associateBy { it.type } ?: emptyMap()
        // Answering "Nein" marks every type as not worn. For "Ja", types without a stored item
        // count as worn, and a single type (which has no toggle) always does.
        worn = gs.associateWith { wornAnswer && (gs.size == 1 || byType[it]?.worn ?: true) }
        // Hours fall back from the item to the day total to the default, shown unrounded (7.5 as "7,5").
        hours = gs.associateWith { (byType[it]?.hours ?: day?.hours ?: defaultHours).toFieldText() }
        // Blank when there is no stored item for the type, so the type's reason chips start
        // unselected.
        reason = gs.associateWith { byType[it]?.reason ?: "" }
        // Prefill order: the reason of the first not-worn item, then the text after ": " in the
        // day reason, then empty. For example, "A: Hitze" gives "Hitze", and a reason without ": "
        // gives "".
        singleReason = day?.items?.find { !it.worn }?.reason ?: day?.reason?.substringAfter(": ", "") ?: ""
    }

    // Builds one GarmentWear per type in gs; a type missing from worn counts as worn. Worn items
    // carry parsed hours (null if the text does not parse) and an empty reason. Not-worn items
    // carry no hours and take their own reason, or singleReason if that is blank, trimmed.
    // Example: reason " " with singleReason "Hitze" saves "Hitze".
    fun save() {
        val items = gs.map { g ->
            val w = worn[g] ?: true
            GarmentWear(
                type = g, worn = w,
                hours = if (w) hours[g]?.toDoubleOrNullDe() else null,
                reason = if (w) "" else (reason[g]?.ifBlank { singleReason } ?: singleReason).trim(),
            )
        }
        // Resets to the question and leaves edit mode. The read-only summary reappears only if the
        // caller passes the saved day back in as day.
        onSave(CompressionDay.fromItems(date, items))
        wearExpanded = null
        editing = false
    }

    // Several types are joined by their short names, e.g. "A · B"; a single type uses its full
    // label.
    val subtitle = if (gs.size > 1) gs.joinToString(" · ") { it.short } else gs.first().label

    SectionCard(
        title = "$title ${Dates.fmt(date)}",
        icon = Icons.Default.WaterDrop,
        subtitle = subtitle,
        gradient = tealGradient,
    ) {
        // Bereits gespeichert & nicht in Bearbeitung → schreibgeschützt.
        if (day != null && !editing) {
            val byType = day.items.associateBy { it.type }
            // A day without per-garment items is summarised from its day-level worn, hours and
            // reason alone.
            if (day.items.isEmpty()) {
                // Eintrag ohne Details pro Versorgung:
                SummaryRow(
                    if (day.worn) Ampel.GRUEN else Ampel.ROT, "Kompression",
                    if (day.worn) (day.hours?.let { "%.0f Stunden".format(it) } ?: "getragen")
                    else day.reason.ifBlank { "nicht getragen" },
                )
            } else {
                // Rows follow the current gs, not the stored items: a current type with no stored
                // item shows grey "kein Eintrag", and stored items whose type is no longer in gs
                // are not shown.
                gs.forEach { g ->
                    val e = byType[g]
                    SummaryRow(
                        ampel = when {
                            e == null -> Ampel.GRAU
                            e.worn -> Ampel.GRUEN
                            else -> Ampel.ROT
                        },
                        label = g.label,
                        value = when {
                            e == null -> "kein Eintrag"
                            e.worn -> e.hours?.let { "%.0f Stunden".format(it) } ?: "getragen"
                            else -> e.reason.ifBlank { "nicht getragen" }
                        },
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Skips the question and opens the matching form directly: the per-garment form if
                // anything was worn, otherwise the single-reason form.
                TextButton(onClick = {
                    editing = true
                    startEdit(wornAnswer = day.worn || day.items.any { it.worn })
                }) { Text("Ändern") }
                // The delete button appears only when the caller supplies onDelete.
                onDelete?.let { del ->
                    TextButton(onClick = { del() }) { Text("Löschen", color = MaterialTheme.colorScheme.error) }
                }
            }
            // Ends the card content here, so the input views below are not composed while the
            // summary shows.
            return@SectionCard
        }

        // --- Eingabe-Modus ---
        when (wearExpanded) {
            null -> {
                Text(
                    if (gs.size > 1) "Kompression an diesem Tag getragen?"
                    else gs.first().label + " an diesem Tag getragen?",
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    GradientButton(
                        label = "Ja",
                        onClick = { startEdit(wornAnswer = true) },
                        modifier = Modifier.weight(1f),
                        gradient = tealGradient,
                    )
                    OutlinedButton(
                        onClick = { startEdit(wornAnswer = false) },
                        modifier = Modifier.weight(1f).height(52.dp),
                        shape = RoundedCornerShape(16.dp),
                    ) { Text("Nein", style = MaterialTheme.typography.titleMedium) }
                }
                // Only shown while editing a saved day; it returns to the summary and leaves the
                // maps untouched.
                if (editing) {
                    TextButton(onClick = { editing = false }) { Text("Abbrechen") }
                }
            }

            true -> {
                // One block per type, with a status dot plus either hour inputs or reason inputs,
                // depending on that type's worn flag.
                gs.forEach { g ->
                    val w = worn[g] ?: true
                    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(10.dp).background((if (w) Ampel.GRUEN else Ampel.ROT).color(), CircleShape))
                            Spacer(Modifier.width(8.dp))
                            Text(g.label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                            // The worn toggle exists only for several types; a single type stays
                            // worn because startEdit forces it.
                            if (gs.size > 1) {
                                // Assigning a new map, rather than changing the old one, is what
                                // lets Compose notice the state change and redraw.
                                TextButton(onClick = { worn = worn + (g to !w) }) {
                                    Text(if (w) "getragen" else "nicht getragen",
                                        color = (if (w) Ampel.GRUEN else Ampel.ROT).color())
                                }
                            }
                        }
                        if (w) {
                            // The chips and the number field share hours[g], so a chip tap fills
                            // the field and typing can move off every preset.
                            ChoiceChips(HOUR_CHIPS, hours[g] ?: "", { "$it h" }) { hours = hours + (g to it) }
                            Spacer(Modifier.height(6.dp))
                            NumberField(
                                value = hours[g] ?: "",
                                onValueChange = { hours = hours + (g to it) },
                                label = "Tragedauer",
                                modifier = Modifier.fillMaxWidth(),
                                suffix = "Stunden",
                            )
                        } else {
                            ChoiceChips(REASONS, reason[g] ?: "", { it }) { reason = reason + (g to it) }
                            Spacer(Modifier.height(6.dp))
                            OutlinedTextField(
                                value = reason[g] ?: "",
                                onValueChange = { reason = reason + (g to it) },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Begründung") },
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Saving needs every worn type's hours to parse into (0, 24]: "0", "25" and "abc"
                // block it, "24" passes. Not-worn types never block, even with an empty reason.
                val canSave = gs.all { g ->
                    worn[g] != true || (hours[g]?.toDoubleOrNullDe()?.let { it > 0 && it <= 24 } ?: false)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    GradientButton("Speichern", { save() }, Modifier.weight(1f), enabled = canSave, gradient = tealGradient)
                    // "Zurück" keeps the values already entered, but the next Ja/Nein answer runs
                    // startEdit, which overwrites them.
                    TextButton(onClick = { wearExpanded = null }) { Text("Zurück") }
                }
            }

            false -> {
                Text("Warum nicht? Die Begründung ist wichtig für den Nachweis.",
                    style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(8.dp))
                ChoiceChips(REASONS, singleReason, { it }) { singleReason = it }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = singleReason,
                    onValueChange = { singleReason = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Begründung") },
                    shape = RoundedCornerShape(14.dp),
                )
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    GradientButton(
                        "Speichern",
                        {
                            // Bei Nicht-Getragen gelten alle Versorgungen als nicht getragen.
                            worn = gs.associateWith { false }
                            // Clearing the per-garment reasons makes save() fill every type's
                            // reason from singleReason.
                            reason = gs.associateWith { "" }
                            save()
                        },
                        Modifier.weight(1f), enabled = singleReason.isNotBlank(), gradient = coralGradient,
                    )
                    TextButton(onClick = { wearExpanded = null }) { Text("Zurück") }
                }
            }
        }
    }
}

/** Auswahl der Kompression-Versorgungen (Beine/Arme), nur passende Typen. */
@Composable
fun GarmentPicker(
    selected: List<GarmentType>,
    localization: Localization,
    onChange: (List<GarmentType>) -> Unit,
) {
    // The when covers every Localization value, so each one yields at least one region.
    val regions = when (localization) {
        Localization.BEINE -> listOf(BodyRegion.BEINE)
        Localization.ARME -> listOf(BodyRegion.ARME)
        Localization.BEINE_UND_ARME -> listOf(BodyRegion.BEINE, BodyRegion.ARME)
    }
    Column {
        regions.forEach { r ->
            Text(r.label, style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 6.dp, bottom = 4.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // One chip per type returned for the region; a tap reports a new list with the
                // type removed or appended and leaves selection state to the caller.
                GarmentType.forRegion(r).forEach { g ->
                    val sel = g in selected
                    FilterChip(
                        selected = sel,
                        onClick = { onChange(if (sel) selected - g else selected + g) },
                        label = { Text(g.label) },
                        shape = RoundedCornerShape(12.dp),
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = MaterialTheme.colorScheme.primary,
                            selectedLabelColor = Color.White,
                        ),
                    )
                }
            }
        }
        // Hinweis, wenn für eine benötigte Region nichts gewählt ist.
        val missing = regions.filter { r -> selected.none { it.region == r } }
        // A region counts as missing when no selected type belongs to it. For example,
        // BEINE_UND_ARME with only a leg type selected names only the ARME label.
        if (missing.isNotEmpty()) {
            Text(
                "Bitte für ${missing.joinToString(" und ") { it.label }} mindestens eine Versorgung wählen.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

@Composable
private fun SummaryRow(ampel: Ampel, label: String, value: String) {
    // The icon is a 34 dp circle in the ampel colour at 15 % alpha, with a 12-size AmpelDot
    // centred on it.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(34.dp).background(ampel.color().copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center,
        ) { AmpelDot(ampel, 12) }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(label, style = MaterialTheme.typography.titleSmall)
            Text(value, style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
