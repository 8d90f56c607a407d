/*
 * Collects the first-run profile in five steps, shown in this order: person and contact, body
 * measures, diagnosis, doctor details and therapy start, and the fingerprint lock. All entered
 * values live as remembered state in OnboardingScreen, so moving back and forth between steps
 * keeps them. The step composables only read that state and report changes through callbacks. A
 * per-step gate decides whether "Weiter" is enabled. The last step is gated only by whether the
 * lock has been set. "Abschließen" builds one Profile, writes it into the repository together with
 * an initial weight entry when none exist yet, and then calls onFinished.
 */
package de.meldador.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import de.meldador.app.data.Analysis
import de.meldador.app.data.Dates
import de.meldador.app.data.GarmentType
import de.meldador.app.data.LipoRepository
import de.meldador.app.data.LipoedemStage
import de.meldador.app.data.LipoedemType
import de.meldador.app.data.Localization
import de.meldador.app.data.Profile
import de.meldador.app.data.WeightEntry
import de.meldador.app.security.BiometricLock
import de.meldador.app.ui.components.AmpelDot
import de.meldador.app.ui.components.DateField
import de.meldador.app.ui.components.HeroCard
import de.meldador.app.ui.components.NumberField
import de.meldador.app.ui.components.PlaceSearchField
import de.meldador.app.ui.components.SectionCard
import de.meldador.app.ui.components.toDoubleOrNullDe
import de.meldador.app.ui.theme.amberGradient
import de.meldador.app.ui.theme.coralGradient
import de.meldador.app.ui.theme.tealGradient
import de.meldador.app.ui.theme.violetGradient

/** Ersteinrichtung in fünf Schritten: Person & Kontakt, Körpermaße, Diagnose, ärztliche Stammdaten, Fingerabdruck-Sperre. */
@Composable
fun OnboardingScreen(repo: LipoRepository, onFinished: () -> Unit) {
    val context = LocalContext.current
    // Becomes null when the composition's context is not a FragmentActivity. The lock step then
    // disables biometric authentication and shows the unavailable message instead.
    val activity = context as? FragmentActivity

    // Schritt 0..4: 0 Person&Kontakt, 1 Maße, 2 Diagnose, 3 Ärzte, 4 Sperre
    var step by remember { mutableIntStateOf(0) }
    // Stammdaten
    var name by remember { mutableStateOf("") }
    // Dates are held as the text the DateField produces. The step-0 gate only accepts a birth date
    // that Dates.parse can read.
    var birthDate by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // Measurements stay raw strings while typing and are parsed on every recomposition just below,
    // so partial input like "1" never throws.
    var heightStr by remember { mutableStateOf("") }
    var weightStr by remember { mutableStateOf("") }
    var waistStr by remember { mutableStateOf("") }
    // Diagnose
    var stage by remember { mutableStateOf(LipoedemStage.I) }
    // These defaults are preselected in step 2. garments starts from the suggestion for BEINE so
    // that it matches the default localization.
    var type by remember { mutableStateOf(LipoedemType.TYP_II) }
    var localization by remember { mutableStateOf(Localization.BEINE) }
    // This list must stay non-empty to pass step 2. It is replaced wholesale whenever the
    // localization changes.
    var garments by remember { mutableStateOf(GarmentType.forLocalization(Localization.BEINE)) }
    // Ärzte
    var firstDoctor by remember { mutableStateOf("") }
    var firstDoctorSpecialty by remember { mutableStateOf("") }
    var firstDoctorContact by remember { mutableStateOf("") }
    var firstDiagnosisDate by remember { mutableStateOf("") }
    // Therapy start defaults to today. The finish action also uses it as the date of the seeded
    // start-weight entry.
    var kpeStart by remember { mutableStateOf(Dates.today()) }
    // Sperre
    var lockError by remember { mutableStateOf<String?>(null) }
    // Only the lock step sets this to true. It is the sole condition that enables "Abschließen"
    // and is never reset here.
    var lockSet by remember { mutableStateOf(false) }

    // If parsing yields null, the value falls back to 0.0. That keeps the G-BA card hidden and
    // fails the step-1 range check, because 0.0 lies outside 100..250.
    val height = heightStr.toDoubleOrNullDe() ?: 0.0
    val weight = weightStr.toDoubleOrNullDe() ?: 0.0
    // Waist has no fallback because it is optional. It stays null in both the preview Profile and
    // the saved Profile when left empty or unparsable.
    val waist = waistStr.toDoubleOrNullDe()

    // The email is validated after trimming, so trailing spaces from a keyboard do not block step
    // 0. The same trimmed value is what gets saved.
    val emailOk = android.util.Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
    // Only the current step is checked, and "Weiter" is the only way forward. So reaching step 4
    // means steps 0–2 each passed when last left. Example: name "Al " trims to length 2 and
    // blocks; height "165" with weight "72" passes; height "95" fails. Steps 3 and 4 always pass
    // here, and step 4 uses lockSet instead.
    val canNext = when (step) {
        0 -> name.trim().length >= 3 && Dates.parse(birthDate) != null && emailOk
        1 -> height in 100.0..250.0 && weight in 30.0..350.0
        2 -> garments.isNotEmpty()
        3 -> true
        else -> true
    }

    // imePadding after verticalScroll keeps focused fields reachable above the soft keyboard. The
    // outer padding applies inside that area.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(20.dp)
    ) {
        HeroCard {
            Text("Ihre Basisdaten", color = androidx.compose.ui.graphics.Color.White,
                style = MaterialTheme.typography.headlineSmall)
            // step is 0-based internally, so step 0 is displayed as "Schritt 1 von 5".
            Text("Schritt ${step + 1} von 5", color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Five equal segments form a progress bar. A segment is fully opaque when its
                // index is at or below the current step. At step 2, segments 0–2 are bright and
                // 3–4 are dimmed to 30 %.
                for (i in 0 until 5) {
                    Box(
                        Modifier
                            .weight(1f)
                            .height(6.dp)
                            .background(
                                androidx.compose.ui.graphics.Color.White
                                    .copy(alpha = if (i <= step) 1f else 0.3f),
                                androidx.compose.foundation.shape.RoundedCornerShape(3.dp)
                            )
                    )
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        // Only the active step's content is composed. Its fields still read and write the shared
        // state above, so nothing is lost when a step leaves the composition.
        when (step) {
            // ---------------- Schritt 0: Person & Kontakt ----------------
            0 -> {
                SectionCard("Person & Kontakt", icon = Icons.Default.Person,
                    subtitle = "Diese Angaben erscheinen im Antragsdossier") {
                    OutlinedTextField(name, { name = it }, label = { Text("Vor- und Nachname *") },
                        modifier = Modifier.fillMaxWidth(), singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    DateField(birthDate, { birthDate = it }, "Geburtsdatum", Modifier.fillMaxWidth())
                    // The age line appears only when Dates.ageOf returns a value for the current
                    // text. It updates live as the date is edited.
                    Dates.ageOf(birthDate)?.let { a ->
                        Text("Alter: $a Jahre",
                            modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodyMedium)
                    }
                    Spacer(Modifier.height(8.dp))
                    // The error outline is suppressed while the field is blank, so an untouched
                    // field is not flagged. A blank email still keeps "Weiter" disabled through
                    // emailOk.
                    OutlinedTextField(
                        email, { email = it }, label = { Text("E-Mail *") },
                        modifier = Modifier.fillMaxWidth(), singleLine = true,
                        isError = email.isNotBlank() && !emailOk,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(phone, { phone = it }, label = { Text("Telefonnummer (optional)") },
                        modifier = Modifier.fillMaxWidth(), singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    Text("E-Mail und Telefonnummer werden nur lokal gespeichert und im Antragsdossier " +
                        "als Kontaktdaten aufgeführt.", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.labelSmall)
                }
            }
            // ---------------- Schritt 1: Maße ----------------
            1 -> {
                Column {
                    SectionCard("Körpermaße & Startgewicht", gradient = tealGradient,
                        icon = Icons.Default.Straighten) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The two fields share a row with equal weight. Their raw text feeds
                            // heightStr and weightStr, which the gate and the preview parse.
                            NumberField(heightStr, { heightStr = it }, "Körpergröße", Modifier.weight(1f), "cm")
                            NumberField(weightStr, { weightStr = it }, "Startgewicht", Modifier.weight(1f), "kg")
                        }
                        Spacer(Modifier.height(8.dp))
                        NumberField(waistStr, { waistStr = it }, "Taillenumfang (optional, für WHtR)",
                            Modifier.fillMaxWidth(), "cm")
                    }
                    Spacer(Modifier.height(12.dp))
                    // The preview needs only positive parsed values, not the step-1 ranges. It can
                    // therefore appear while "Weiter" is still disabled, for example at 90 cm.
                    if (height > 0 && weight > 0) {
                        // A throwaway Profile is built from the current inputs purely for this
                        // calculation and is not stored. The two further arguments are passed as
                        // null.
                        val chk = Analysis.gbaCheck(
                            Profile(birthDate = birthDate, heightCm = height, startWeightKg = weight, waistCm = waist),
                            null, null
                        )
                        SectionCard("G-BA-Rechner", gradient = amberGradient, icon = Icons.Default.Calculate) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                AmpelDot(chk.bmiAmpel)
                                Spacer(Modifier.width(8.dp))
                                // A null BMI or WHtR from the check is shown as "-". BMI is shown
                                // with one decimal and WHtR with two.
                                Text("BMI: ${chk.bmi?.let { "%.1f".format(it) } ?: "-"}",
                                    style = MaterialTheme.typography.titleMedium)
                            }
                            Text(chk.bmiHint, modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
                                style = MaterialTheme.typography.bodyMedium)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                AmpelDot(chk.whtrAmpel)
                                Spacer(Modifier.width(8.dp))
                                Text("WHtR: ${chk.whtr?.let { "%.2f".format(it) } ?: "-"}",
                                    style = MaterialTheme.typography.titleMedium)
                            }
                            Text(chk.whtrHint, modifier = Modifier.padding(top = 4.dp),
                                style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
            // ---------------- Schritt 2: Diagnose ----------------
            2 -> {
                SectionCard("Diagnose", gradient = coralGradient, icon = Icons.Default.MedicalServices) {
                    // Choosing a localization overwrites garments with GarmentType.forLocalization
                    // for it. Any checkbox picks made before the localization change are
                    // discarded.
                    OnboardingDiagnosisContent(
                        stage, type, localization, garments,
                        onStage = { stage = it },
                        onType = { type = it },
                        onLoc = { loc ->
                            localization = loc
                            garments = GarmentType.forLocalization(loc)
                        },
                        onGarments = { garments = it }
                    )
                }
            }
            // ---------------- Schritt 3: Ärztliche Stammdaten + KPE-Start ----------------
            3 -> {
                SectionCard(
                    "Ärztliche Stammdaten & Therapiebeginn",
                    gradient = violetGradient,
                    icon = Icons.Default.LocalHospital,
                    subtitle = "Kann später im Profil ergänzt werden"
                ) {
                    // The API key is read from the repository's current settings at composition.
                    // When a place is picked, contact and specialty are filled only if still
                    // blank, so manual entries are not overwritten. Specialty is filled only when
                    // the place has a non-blank category.
                    PlaceSearchField(
                        value = firstDoctor, onValueChange = { firstDoctor = it },
                        label = "Erstdiagnostizierende Praxis / Arzt",
                        placesApiKey = repo.data.value.settings.placesApiKey,
                        modifier = Modifier.fillMaxWidth(),
                        onPlaceSelected = { p ->
                            if (firstDoctorContact.isBlank()) firstDoctorContact = p.contactLine
                            if (firstDoctorSpecialty.isBlank() && p.category.isNotBlank())
                                firstDoctorSpecialty = p.category
                        }
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        firstDoctorSpecialty, { firstDoctorSpecialty = it },
                        label = { Text("Fachrichtung") },
                        modifier = Modifier.fillMaxWidth(), singleLine = true
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        firstDoctorContact, { firstDoctorContact = it },
                        label = { Text("Kontaktdaten (Anschrift / E-Mail / Telefon)") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(8.dp))
                    DateField(firstDiagnosisDate, { firstDiagnosisDate = it },
                        "Datum der Erstdiagnose", Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    // Changing this date also changes the date of the start-weight entry created
                    // on finish.
                    DateField(kpeStart, { kpeStart = it },
                        "Beginn der konservativen Therapie (KPE)", Modifier.fillMaxWidth())
                    Text(
                        "Ab diesem Datum zählt der gesetzlich geforderte 6-Monats-Zeitraum.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 6.dp),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // ---------------- Schritt 4: Fingerabdruck-Sperre ----------------
            4 -> {
                SectionCard("Fingerabdruck-Sperre einrichten", icon = Icons.Default.Fingerprint,
                    subtitle = "Pflicht zum Schutz Ihrer Gesundheitsdaten") {
                    OnboardingFingerprintContent(
                        activity, lockSet, lockError,
                        onLocked = { lockSet = true },
                        onError = { lockError = it }
                    )
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Going back only changes the step. All entered values stay in state, and the button
            // is disabled on the first step.
            OutlinedButton(onClick = { step-- }, enabled = step > 0) { Text("Zurück") }
            if (step < 4) {
                // Advancing is gated by canNext for the current step. Steps 0 to 3 use this
                // button, and step 4 swaps it for the finish button.
                Button(onClick = { step++ }, enabled = canNext) { Text("Weiter") }
            } else {
                // Text fields are trimmed and the email is lowercased before saving. The date
                // strings are stored as entered. A single "Startgewicht" entry is added only when
                // the weight list is empty, so existing history is kept. onFinished is called
                // after the update has been handed to the repository.
                Button(
                    onClick = {
                        val prof = Profile(
                            fullName = name.trim(),
                            email = email.trim().lowercase(),
                            phone = phone.trim(),
                            birthDate = birthDate,
                            heightCm = height,
                            startWeightKg = weight,
                            waistCm = waist,
                            stage = stage,
                            type = type,
                            localization = localization,
                            garments = garments,
                            therapyStartDate = kpeStart,
                            doctorName = firstDoctor.trim(),
                            doctorSpecialty = firstDoctorSpecialty.trim(),
                            doctorContact = firstDoctorContact.trim(),
                            firstDiagnosisDate = firstDiagnosisDate,
                            onboardingDone = true
                        )
                        repo.update { d ->
                            d.copy(
                                profile = prof,
                                weights = if (d.weights.isEmpty())
                                    listOf(WeightEntry(date = kpeStart, kg = weight,
                                        note = "Startgewicht")) else d.weights,
                            )
                        }
                        onFinished()
                    },
                    enabled = lockSet
                ) { Text("Abschließen") }
            }
        }
    }
}

/** Onboarding-Sperre-Inhalt: setzt den Fingerabdruck-Schutz. */
@Composable
private fun OnboardingFingerprintContent(
    activity: FragmentActivity?,
    lockSet: Boolean,
    lockError: String?,
    onLocked: () -> Unit,
    onError: (String) -> Unit
) {
    // This context is used for each canAuthenticate check. The check runs both in the settings
    // callback and on every recomposition.
    val context = LocalContext.current
    // Opens the system security settings. On return, the outcome is decided solely by whether
    // enrolment is now possible. The lock is marked set as soon as enrolment is detected.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _: ActivityResult ->
        // Settings answer RESULT_CANCELED on back, so only the enrolment itself is checked.
        if (BiometricLock.canAuthenticate(context)) {
            // An empty string is passed to clear the error, because the error text below is hidden
            // for blank values.
            onLocked()
            onError("")
        } else {
            onError("Für dieses Gerät ist keine Sperre aktiviert. Bitte richten Sie unter " +
                "Einstellungen → Sicherheit einen Fingerabdruck ein, um fortzufahren.")
        }
    }

    Text(
        "Ihre Diagnose, Bescheinigungen und der Medikationsplan enthalten sensible Gesundheitsdaten. " +
            "Diese App erzwingt deshalb einen Fingerabdruck, bevor irgendjemand die Inhalte sieht — " +
            "auch bei geöffneter App taucht die Sicherheitsabfrage nach der Hintergrund-Zeit erneut auf.",
        style = MaterialTheme.typography.bodyMedium
    )
    Spacer(Modifier.height(12.dp))
    // Errors are shown only when non-blank. A successful path clears the message by reporting "".
    if (!lockError.isNullOrBlank()) {
        Text(lockError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
    }
    // Without enrolment, only the explanation and the settings button are composed. The early
    // return skips the register button, the status line and the missing-activity notice.
    if (!BiometricLock.canAuthenticate(context)) {
        Text(
            "Dieses Gerät meldet keinen registrierten Fingerabdruck. Bitte richten Sie unter " +
                "Einstellungen → Sicherheit zunächst eine Fingerabdruck-Sperre ein — anschließend ist " +
                "der Schritt wieder freigegeben.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = {
            launcher.launch(BiometricLock.securitySettingsIntent())
        }) { Text("Sicherheits-Einstellungen öffnen") }
        return
    }

    // Tapping does nothing without a FragmentActivity. The button is also disabled in that case,
    // so the guard inside only covers that same condition.
    Button(
        onClick = {
            if (activity != null) {
                // On success, the lock is marked set and any earlier error is cleared. A failure
                // forwards its message unchanged to the error text above.
                BiometricLock.authenticate(
                    activity,
                    "MeldaDor sichern",
                    "Bitte bestätigen, um die App-Sperre zu aktivieren",
                    BiometricLock.SENSITIVE_AUTHENTICATORS,
                    onSuccess = { onLocked(); onError("") },
                    onError = { onError(it) }
                )
            }
        },
        enabled = activity != null
    ) { Text("Fingerabdruck registrieren") }

    when {
        // This status line mirrors lockSet, which is the same flag that enables "Abschließen" in
        // the parent.
        lockSet -> {
            Spacer(Modifier.height(6.dp))
            Text("App-Sperre aktiviert.",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall)
        }
        else -> {
            Spacer(Modifier.height(6.dp))
            Text("Tippen Sie, um jetzt zu bestätigen — danach ist „Abschließen“ freigegeben.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
    }
    // This notice appears only when enrolment exists but no FragmentActivity is available. In that
    // state the register button is disabled.
    if (activity == null) {
        Text("Biometrischer Sicherheitsdienst nicht verfügbar — bitte anderes Gerät verwenden.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall)
    }
}

/** Diagnose-Auswahlinhalt (LFS-Stadium, -Typ, Lokalisation, Garnitur-Auswahl). */
@Composable
private fun OnboardingDiagnosisContent(
    stage: LipoedemStage,
    type: LipoedemType,
    localization: Localization,
    garments: List<GarmentType>,
    onStage: (LipoedemStage) -> Unit,
    onType: (LipoedemType) -> Unit,
    onLoc: (Localization) -> Unit,
    onGarments: (List<GarmentType>) -> Unit
) {
    Text("LFS-Stadium", fontWeight = FontWeight.SemiBold)
    Row(Modifier.selectableGroup()) {
        // One radio button per enum constant is shown in declaration order, each with equal width.
        // selectableGroup groups them for accessibility as a single-choice set.
        LipoedemStage.values().forEach { s ->
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = stage == s, onClick = { onStage(s) })
                // The label comes from the constant's position. The first declared stage shows
                // "S1", so reordering the enum changes the labels.
                Text("S${s.ordinal + 1}")
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    Text("LFS-Typ", fontWeight = FontWeight.SemiBold)
    Row(Modifier.selectableGroup(), verticalAlignment = Alignment.CenterVertically) {
        LipoedemType.values().forEach { t ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(end = 10.dp)) {
                RadioButton(selected = type == t, onClick = { onType(t) })
                Text(t.label)
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    Text("Betroffene Lokalisation", fontWeight = FontWeight.SemiBold)
    Row(Modifier.selectableGroup(), verticalAlignment = Alignment.CenterVertically) {
        // Picking an entry calls onLoc. In OnboardingScreen that also resets the garment list.
        Localization.values().forEach { l ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(end = 10.dp)) {
                RadioButton(selected = localization == l, onClick = { onLoc(l) })
                Text(l.label)
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    Text("Erforderliche Kompressionsklasse (KKL)", fontWeight = FontWeight.SemiBold)
    Text("Lipödem Stadium 1–3 → KKL II; im Lymphödem-Zusatz (Stadium 4) → KKL III.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    Spacer(Modifier.height(6.dp))
    Text("Hilfsmittel-Garnitur(en): mehrfache Auswahl möglich (z. B. Leggings mit Zipp)",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    // Every garment type is offered, not only the suggested ones. Checked state is membership in
    // the current list.
    GarmentType.values().forEach { g ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Checking appends the type to the list and unchecking removes it. The box is only
            // checkable when the type is absent, so the UI adds no duplicates. Example: [A] plus B
            // becomes [A, B], and then minus A becomes [B].
            Checkbox(
                checked = g in garments,
                onCheckedChange = { checked ->
                    onGarments(if (checked) garments + g else garments - g)
                }
            )
            Text("${g.label} an ${g.region.label}", style = MaterialTheme.typography.bodyMedium)
        }
    }
    // This warning uses the same empty-list condition that blocks "Weiter" on step 2.
    if (garments.isEmpty()) {
        Text("Bitte mindestens eine Hilfsmittel-Garnitur wählen.",
            color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
    }
}
