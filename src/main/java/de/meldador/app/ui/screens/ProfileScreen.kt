/*
 * Renders the profile and settings screen that edits the data held by LipoRepository. The profile
 * is edited as a local draft `p` plus text buffers for the body measurements, and it is written
 * back only when "Profil speichern" is pressed. Settings are handled in two ways: the reminder
 * switch saves at once, while the API keys, wear-time target and stability percentage wait for
 * their own save button. Every draft is keyed on the repository snapshot it came from, so any new
 * profile or settings emitted by the repository replaces the unsaved edits. Wiping all data goes
 * through a confirmation dialog.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.meldador.app.data.Dates
import de.meldador.app.data.GarmentType
import de.meldador.app.data.LipoRepository
import de.meldador.app.data.LipoedemStage
import de.meldador.app.data.LipoedemType
import de.meldador.app.data.Localization
import de.meldador.app.notify.CompressionReminder
import de.meldador.app.ui.components.ChoiceChips
import de.meldador.app.ui.components.DateField
import de.meldador.app.ui.components.FieldLabel
import de.meldador.app.ui.components.GarmentPicker
import de.meldador.app.ui.components.NumberField
import de.meldador.app.ui.components.PlaceSearchField
import de.meldador.app.ui.components.SectionCard
import de.meldador.app.ui.components.toDoubleOrNullDe
import de.meldador.app.ui.components.toFieldText
import de.meldador.app.ui.theme.amberGradient
import de.meldador.app.ui.theme.coralGradient
import de.meldador.app.ui.theme.tealGradient
import de.meldador.app.ui.theme.violetGradient

@Composable
fun ProfileScreen(repo: LipoRepository) {
    val data by repo.data.collectAsState()
    val context = LocalContext.current
    // Editable copy of the stored profile, reset whenever `data.profile` changes (after a save or
    // a wipe, for example); edits stay local until the save button copies them back.
    var p by remember(data.profile) { mutableStateOf(data.profile) }
    // Number fields are edited as raw text, and a stored value of 0 or less shows as an empty
    // field; values show unrounded in the default locale, so 165.0 cm shows as "165" and 72.45 kg
    // as "72,45".
    var heightText by remember(data.profile) { mutableStateOf(if (data.profile.heightCm > 0) data.profile.heightCm.toFieldText() else "") }
    var weightText by remember(data.profile) { mutableStateOf(if (data.profile.startWeightKg > 0) data.profile.startWeightKg.toFieldText() else "") }
    // A null waist value becomes an empty field.
    var waistText by remember(data.profile) { mutableStateOf(data.profile.waistCm?.toFieldText() ?: "") }
    // Not keyed, so once set it keeps the button label at "Gespeichert" for as long as this
    // composition lives, even after later edits.
    var saved by remember { mutableStateOf(false) }

    // Settings buffers are keyed on `data.settings`, so any settings save reloads them, including
    // the immediate save from the reminder switch, which discards unsaved text in these fields and
    // the key fields.
    var targetText by remember(data.settings) { mutableStateOf(data.settings.compressionTargetHours.toFieldText()) }
    var stabilityText by remember(data.settings) { mutableStateOf(data.settings.weightStabilityPercent.toFieldText()) }
    // Controls whether the wipe confirmation dialog is shown.
    val confirmWipeState = remember { mutableStateOf(false) }
    var confirmWipe by confirmWipeState
    var apiKey by remember(data.settings) { mutableStateOf(data.settings.geminiApiKey) }
    var placesKey by remember(data.settings) { mutableStateOf(data.settings.placesApiKey) }

    // Scrolls vertically because the sections together are taller than the screen.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SectionCard(
            title = "Person & Kontakt",
            icon = Icons.Default.Person,
            subtitle = "Erscheint im Antragsdossier"
        ) {
            OutlinedTextField(
                value = p.fullName,
                onValueChange = { p = p.copy(fullName = it) },
                label = { Text("Vollständiger Name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            DateField(p.birthDate, { p = p.copy(birthDate = it) }, "Geburtsdatum", Modifier.fillMaxWidth())
            // The age line is recalculated from the draft birth date on every recomposition and is
            // left out when no age can be derived.
            val age = Dates.ageOf(p.birthDate)
            if (age != null) Text("Alter: $age Jahre", modifier = Modifier.padding(top = 4.dp))
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = p.email,
                onValueChange = { p = p.copy(email = it) },
                label = { Text("E-Mail") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = p.phone,
                onValueChange = { p = p.copy(phone = it) },
                label = { Text("Telefon / Mobil") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }

        SectionCard(
            title = "Körpermaße",
            icon = Icons.Default.Straighten,
            gradient = tealGradient
        ) {
            // Top alignment keeps the two fields lined up at their tops even when their heights
            // differ.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                NumberField(heightText, { heightText = it }, "Größe", Modifier.weight(1f), "cm")
                NumberField(weightText, { weightText = it }, "Startgewicht", Modifier.weight(1f), "kg")
            }
            Spacer(Modifier.height(8.dp))
            NumberField(waistText, { waistText = it }, "Taillenumfang (Start)", Modifier.fillMaxWidth(), "cm")
        }

        SectionCard(
            title = "Diagnose",
            icon = Icons.Default.MedicalServices,
            gradient = coralGradient
        ) {
            FieldLabel("Stadium")
            ChoiceChips(LipoedemStage.entries, p.stage, { it.label }, { p = p.copy(stage = it) })
            FieldLabel("Typ")
            ChoiceChips(LipoedemType.entries, p.type, { it.label }, { p = p.copy(type = it) })
            FieldLabel("Lokalisation")
            ChoiceChips(Localization.entries, p.localization, { it.label },
                {
                    // Changing the localization also replaces the garment list with the set that
                    // GarmentType.forLocalization returns, so garments picked earlier are
                    // overwritten.
                    p = p.copy(localization = it, garments = GarmentType.forLocalization(it))
                })
            Spacer(Modifier.height(8.dp))
            FieldLabel("Verordnete Kompressionsversorgung")
            // The picker shows `effectiveGarments` but writes into `garments`.
            GarmentPicker(p.effectiveGarments, p.localization) { p = p.copy(garments = it) }
            Spacer(Modifier.height(8.dp))
            DateField(p.firstDiagnosisDate, { p = p.copy(firstDiagnosisDate = it) },
                "Datum der Erstdiagnose", Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            DateField(p.therapyStartDate, { p = p.copy(therapyStartDate = it) },
                "Beginn konservative Therapie (KPE)", Modifier.fillMaxWidth())
        }

        SectionCard(
            title = "Ärztliche Stammdaten",
            icon = Icons.Default.LocalHospital,
            gradient = violetGradient
        ) {
            // Picking a search result fills specialty and contact only when they are blank, so
            // text the user typed is never overwritten. If specialty is blank and the result has
            // no category, the inner fallback returns that same blank specialty, so the field
            // stays empty.
            PlaceSearchField(p.doctorName, { p = p.copy(doctorName = it) },
                "Praxis / Arzt", data.settings.placesApiKey, Modifier.fillMaxWidth()) { result ->
                p = p.copy(
                    doctorSpecialty = p.doctorSpecialty.ifBlank { result.category.ifBlank { p.doctorSpecialty } },
                    doctorContact = p.doctorContact.ifBlank { result.contactLine }
                )
            }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = p.doctorSpecialty,
                onValueChange = { p = p.copy(doctorSpecialty = it) },
                label = { Text("Fachrichtung") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = p.doctorContact,
                onValueChange = { p = p.copy(doctorContact = it) },
                label = { Text("Kontakt der Praxis") },
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Normalises the draft before saving: text fields are trimmed and the e-mail is
        // lowercased. Height and weight text that cannot be parsed keeps the previous value (for
        // example, "abc" keeps `p.heightCm`). Waist has no fallback, so an empty or unparsable
        // field saves null and clears it.
        Button(
            onClick = {
                repo.saveProfile(p.copy(
                    fullName = p.fullName.trim(),
                    email = p.email.trim().lowercase(),
                    phone = p.phone.trim(),
                    heightCm = heightText.toDoubleOrNullDe() ?: p.heightCm,
                    startWeightKg = weightText.toDoubleOrNullDe() ?: p.startWeightKg,
                    waistCm = waistText.toDoubleOrNullDe()
                ))
                saved = true
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (saved) "Gespeichert" else "Profil speichern") }

        SectionCard(
            title = "Einstellungen",
            icon = Icons.Default.Settings,
            gradient = amberGradient
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Tägliche Erinnerung um 13 Uhr", style = MaterialTheme.typography.bodyLarge)
                    Text("Benachrichtigung, falls das Kompressionstragen für heute noch nicht dokumentiert ist.",
                        style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The switch reads and writes `data.settings` directly rather than a draft, so it
                // takes effect without the settings save button. The setting is stored first;
                // turning it off cancels the schedule and also removes any notification already
                // shown.
                Switch(
                    checked = data.settings.reminderEnabled,
                    onCheckedChange = { on ->
                        repo.saveSettings(data.settings.copy(reminderEnabled = on))
                        if (on) CompressionReminder.schedule(context)
                        else { CompressionReminder.cancelSchedule(context); CompressionReminder.dismiss(context) }
                    }
                )
            }
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = apiKey,
                onValueChange = { apiKey = it },
                label = { Text("Gemini API Key") },
                supportingText = { Text("Optional: für die KI-Funktionen der App.") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = placesKey,
                onValueChange = { placesKey = it },
                label = { Text("Google Places API Key (Autocomplete)") },
                supportingText = {
                    Text("Optional: Autovervollständigung für Praxis/Klinik im Reiter Distanzen " +
                        "und Arzt-Suche im Profil. Key anlegen mit „Places API (New)“ „Places API“ und „Maps JavaScript API“.")
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                NumberField(targetText, { targetText = it }, "Tragezeit-Ziel", Modifier.weight(1f), "h/Tag")
                NumberField(stabilityText, { stabilityText = it }, "Gewichtsstabilität", Modifier.weight(1f), "%")
            }
            Spacer(Modifier.height(8.dp))
            // Builds on the current `data.settings`, so the reminder flag set by the switch is
            // kept. Target and stability values that cannot be parsed keep their stored values,
            // and the keys are trimmed, so a field that only contains spaces saves an empty key.
            OutlinedButton(
                onClick = {
                    repo.saveSettings(data.settings.copy(
                        compressionTargetHours = targetText.toDoubleOrNullDe() ?: data.settings.compressionTargetHours,
                        weightStabilityPercent = stabilityText.toDoubleOrNullDe() ?: data.settings.weightStabilityPercent,
                        geminiApiKey = apiKey.trim(),
                        placesApiKey = placesKey.trim()
                    ))
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Einstellungen speichern") }
        }

        SectionCard(
            title = "Sicherheit & Datenschutz",
            icon = Icons.Default.Fingerprint
        ) {
            // Security notice and the button that only opens the confirmation dialog.
            ProfileSecuritySection(confirmWipeState)(this)
        }

        Spacer(Modifier.height(24.dp))
    }

    // Drawn outside the scrolling column so it sits over the whole screen. Tapping outside the
    // dialog or pressing cancel only closes it.
    if (confirmWipe) {
        AlertDialog(
            onDismissRequest = { confirmWipe = false },
            title = { Text("Alle Daten löschen?") },
            text = { Text("Alle Einträge, Profilangaben und Distanzen werden unwiderruflich von diesem Gerät gelöscht.") },
            confirmButton = { TextButton(onClick = { confirmWipe = false; repo.wipeAll() }) { Text("Löschen") } },
            dismissButton = { TextButton(onClick = { confirmWipe = false }) { Text("Abbrechen") } }
        )
    }
}
