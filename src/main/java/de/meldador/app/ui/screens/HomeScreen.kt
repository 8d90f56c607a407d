/*
 * Builds the home dashboard from one snapshot of repository data, collected as Compose state so
 * each new value of the flow recomposes the whole screen. The snapshot goes through Analysis to
 * get therapy compliance, a BMI and WHtR check of the latest weight and waist entries, and an
 * application checklist. Those results fill a HeroCard with a progress ring, a stats row, two G-BA
 * tiles and a checklist section. Taps on the assistant banner, the quick actions and the PDF
 * button only pass a route string to onNavigate, while today's compression entry is written back
 * through repo.upsertCompressionDay. The private composables at the end hold no state; the only
 * local UI state is the checklist toggle.
 */
package de.meldador.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MonitorWeight
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.meldador.app.data.Ampel
import de.meldador.app.data.Analysis
import de.meldador.app.data.Dates
import de.meldador.app.data.LipoRepository
import de.meldador.app.ui.components.AmpelDot
import de.meldador.app.ui.components.CompressionCheckIn
import de.meldador.app.ui.components.GradientButton
import de.meldador.app.ui.components.HeroCard
import de.meldador.app.ui.components.ProgressRing
import de.meldador.app.ui.components.SectionCard
import de.meldador.app.ui.components.Stat
import de.meldador.app.ui.components.StatRow
import de.meldador.app.ui.components.color
import de.meldador.app.ui.theme.Violet
import de.meldador.app.ui.theme.amberGradient
import de.meldador.app.ui.theme.brandGradient
import de.meldador.app.ui.theme.coralGradient
import de.meldador.app.ui.theme.tealGradient
import de.meldador.app.ui.theme.violetGradient
import java.time.LocalTime
import kotlin.collections.count
import kotlin.collections.filter
import kotlin.collections.listOf
import kotlin.text.substringBefore

private val unusedButton: @Composable () -> Unit = {
    TextButton(onClick = {}) {}
}

@Composable
fun HomeScreen(repo: LipoRepository, onNavigate: (String) -> Unit) {
    // collectAsState is called without an initial value, so repo.data is a StateFlow, and its
    // current value is shown from the first frame on.
    val data by repo.data.collectAsState()
    val p = data.profile
    val s = Analysis.compliance(data)
    // Only the last entry of each list is used, so the check depends on those lists being kept in
    // time order. An empty list gives null here, and that null is passed to gbaCheck as is.
    val latestWeight = data.weights.lastOrNull()?.kg
    val latestWaist = data.circumferences.lastOrNull()?.waist
    val gba = Analysis.gbaCheck(p, latestWeight, latestWaist)
    val checklist = Analysis.checklist(data)
    val today = Dates.today()
    // This is null when no entry exists for today's date, and CompressionCheckIn then gets no
    // existing day to show.
    val compToday = data.compressionDays.firstOrNull { it.date == today }
    // remember keeps the toggle across recompositions but not across a configuration change or
    // process restart, so the list falls back to showing only open items.
    var showAllChecks by remember { mutableStateOf(false) }

    // The hour is read from the device clock in the system time zone on every recomposition, not
    // on a timer. So the greeting only changes when something else causes the screen to redraw.
    val hour = LocalTime.now().hour
    // Ranges cover 5–10 and 11–17; every other hour, 18–23 and 0–4, falls into the evening branch.
    val greeting = when (hour) {
        in 5..10 -> "Guten Morgen"
        in 11..17 -> "Hallo"
        else -> "Guten Abend"
    }
    // substringBefore returns the whole string when there is no space, so "Anna Maria Schulz"
    // gives "Anna" and "Anna" stays "Anna". An empty name, or one starting with a space, gives ""
    // and falls back to "willkommen".
    val firstName = p.fullName.substringBefore(' ').ifBlank { "willkommen" }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Hero
        HeroCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("$greeting,", color = Color.White.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.bodyLarge)
                    Text(firstName, color = Color.White,
                        style = MaterialTheme.typography.headlineMedium)
                    Spacer(Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        Pill(p.stage.label)
                        Pill(p.type.label)
                    }
                    Spacer(Modifier.height(12.dp))
                    // This is computed on every pass but only shown in the else branch, where
                    // therapyStart is set and progress is below 1. For example, 180 required and
                    // 120 elapsed shows 60.
                    val remaining = s.daysRequired - s.daysElapsed
                    Text(
                        when {
                            // The null check comes first, so a missing start date shows the prompt
                            // even if progress would be 1 or more.
                            s.therapyStart == null -> "Therapiebeginn im Profil setzen"
                            s.progress >= 1f -> "6 Monate konservative Therapie erreicht"
                            else -> "Noch $remaining Tage bis zum 6-Monats-Nachweis"
                        },
                        color = Color.White.copy(alpha = 0.9f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Spacer(Modifier.width(12.dp))
                ProgressRing(progress = s.progress, size = 112.dp) {
                    // toInt truncates, so progress 0.999 shows "99%" and only a value of at least
                    // 1 reaches 100. Nothing here caps the value above 1.
                    Text("${(s.progress * 100).toInt()}%",
                        color = Color.White, style = MaterialTheme.typography.titleMedium)
                    Text("6 Monate", color = Color.White.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        // AI assistant quick access
        Row(
            Modifier
                .fillMaxWidth()
                .shadow(8.dp, RoundedCornerShape(20.dp),
                    spotColor = Violet.copy(alpha = 0.4f),
                    ambientColor = Violet.copy(alpha = 0.3f))
                .clip(RoundedCornerShape(20.dp))
                .background(violetGradient)
                .clickable { onNavigate("ai") }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Translucent white square over the violet gradient; the icon has no content
            // description because the texts next to it carry the meaning.
            Box(
                Modifier.size(46.dp).background(Color.White.copy(alpha = 0.22f), RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.AutoAwesome, null, Modifier.size(24.dp), tint = Color.White)
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) lets the text column take all width left over by the icon box and the
            // arrow, so the arrow stays at the right edge.
            Column(Modifier.weight(1f)) {
                Text("KI-Assistentin fragen",
                    color = Color.White, style = MaterialTheme.typography.titleMedium)
                Text("Alles zu Lipödem, Therapie, Liposuktion und Antrag",
                    color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium)
            }
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = Color.White)
        }

        // Today's compression check-in
        CompressionCheckIn(
            date = today,
            garments = p.effectiveGarments,
            day = compToday,
            title = "Heute,",
            defaultHours = data.settings.compressionTargetHours,
            onSave = { repo.upsertCompressionDay(it) },
        )

        // wornPercent, mldCount and activityCount come from the same compliance result as the
        // progress ring, while the photo count is read straight from the snapshot.
        StatRow(listOf(
            Stat("${s.wornPercent} %", "Kompression"),
            Stat("${s.mldCount}", "MLD-Sitzungen"),
            Stat("${s.activityCount}", "Maßnahmen"),
            Stat("${data.photos.size}", "Fotos"),
        ))

        Text("Schnell erfassen", style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 2.dp))
        // Both tiles get weight(1f), so each row splits its width evenly whatever the label
        // length.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            QuickAction("Lymphdrainage", Icons.Default.Spa, tealGradient,
                Modifier.weight(1f)) { onNavigate("therapy") }
            QuickAction("Gewicht", Icons.Default.MonitorWeight, brandGradient,
                Modifier.weight(1f)) { onNavigate("body") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            QuickAction("Symptome", Icons.Default.Favorite, coralGradient,
                Modifier.weight(1f)) { onNavigate("symptoms") }
            // The photo action and the PDF button further down both navigate to "dossier".
            QuickAction("Foto", Icons.Default.PhotoCamera, violetGradient,
                Modifier.weight(1f)) { onNavigate("dossier") }
        }

        SectionCard("G-BA-Kriterien", subtitle = "BMI und Taille-zu-Größe (WHtR)",
            icon = Icons.Default.Straighten, gradient = amberGradient) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // String.format uses the default locale, so on a German device the decimal mark is
                // a comma, for example 27.35 becomes "27,4". A null value shows "-".
                GbaTile("BMI", gba.bmi?.let { "%.1f".format(it) } ?: "-",
                    gba.bmiAmpel, Modifier.weight(1f))
                GbaTile("WHtR", gba.whtr?.let { "%.2f".format(it) } ?: "-",
                    gba.whtrAmpel, Modifier.weight(1f))
            }
            Spacer(Modifier.height(12.dp))
            Text(gba.bmiHint, style = MaterialTheme.typography.bodyMedium)
            // A null BMI counts as 0.0, so the WHtR hint only appears once a BMI of 32 or more is
            // known.
            if ((gba.bmi ?: 0.0) >= 32) {
                Text(gba.whtrHint, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
            }
        }

        // Application checklist
        val green = checklist.count { it.ampel == Ampel.GRUEN }
        val yellow = checklist.count { it.ampel == Ampel.GELB }
        val red = checklist.count { it.ampel == Ampel.ROT }
        // The three counts are taken from the same list; the subtitle shows only the green count
        // against the full size, for example "2 von 5".
        SectionCard("Antrags-Ampel",
            subtitle = "$green von ${checklist.size} Nachweisen vollständig",
            icon = Icons.Default.Checklist, gradient = violetGradient) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                AmpelChip(Ampel.GRUEN, green, "erfüllt")
                AmpelChip(Ampel.GELB, yellow, "teilweise")
                AmpelChip(Ampel.ROT, red, "offen")
            }
            Spacer(Modifier.height(12.dp))
            // missing holds every item that is not green, and the default collapsed view shows
            // only these.
            val missing = checklist.filter { it.ampel != Ampel.GRUEN }
            val toShow = if (showAllChecks) checklist else missing
            // The empty message appears only when the visible list is empty. That happens when the
            // view is collapsed and every item is green, or when the checklist itself is empty.
            if (toShow.isEmpty()) Text("Alle Nachweise sind vollständig.", style = MaterialTheme.typography.bodyMedium)
            toShow.forEach { item ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Narrow coloured bar at the start of each row; its colour comes from the
                    // item's Ampel through the color() extension.
                    Box(Modifier.width(4.dp).height(36.dp).background(item.ampel.color(), RoundedCornerShape(2.dp)))
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(item.title, style = MaterialTheme.typography.titleSmall)
                        Text(item.detail, style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            // The toggle is shown only when at least one item is green, because otherwise the full
            // list and the open list are the same. For example, with 5 items and 2 green, missing
            // has 3 items and the button appears; with 0 green it is hidden.
            if (missing.size != checklist.size) {
                TextButton(onClick = { showAllChecks = !showAllChecks }) {
                    Text(if (showAllChecks) "Nur offene anzeigen" else "Alle Nachweise anzeigen")
                }
            }
            Spacer(Modifier.height(6.dp))
            // This goes to the same "dossier" route as the photo quick action.
            GradientButton("Antragsdossier (PDF) erstellen", { onNavigate("dossier") },
                Modifier.fillMaxWidth(), icon = Icons.Default.PictureAsPdf,
                gradient = violetGradient)
        }
        // Extra space at the bottom so the last card does not sit flush against the scroll end.
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Label chip for the HeroCard; its translucent white background assumes a coloured backdrop behind
 * it.
 */
@Composable
private fun Pill(label: String) {
    Box(
        Modifier.background(Color.White.copy(alpha = 0.22f), RoundedCornerShape(20.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(label, color = Color.White, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * The caller passes modifier so it can add weight from its RowScope; it is applied first so sizing
 * comes before the visual modifiers.
 */
@Composable
private fun QuickAction(
    label: String,
    icon: ImageVector,
    brush: Brush,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Order matters here. The shadow goes before clip so it is drawn outside the rounded shape,
    // and clip goes before background and clickable so the fill and the ripple keep the corners.
    // Padding goes last, inside the clickable area, so the whole tile responds to taps.
    Row(
        modifier
            .shadow(6.dp, RoundedCornerShape(18.dp),
                spotColor = Color.Black.copy(alpha = 0.12f),
                ambientColor = Color.Black.copy(alpha = 0.08f))
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable { onClick() }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(42.dp).background(brush, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Unlike the assistant banner, the label is passed as the icon's content description.
            Icon(icon, label, Modifier.size(22.dp), tint = Color.White)
        }
        Spacer(Modifier.width(12.dp))
        Text(label, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Tile for one G-BA value; the background tint and the value text both take their colour from the
 * Ampel, so the value's state shows even without the dot.
 */
@Composable
private fun GbaTile(label: String, value: String, ampel: Ampel, modifier: Modifier) {
    Column(
        modifier.background(ampel.color().copy(alpha = 0.12f), RoundedCornerShape(16.dp))
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot size is passed as a plain 10 and not in dp; how it is used is up to
            // AmpelDot.
            AmpelDot(ampel, 10)
            Spacer(Modifier.width(6.dp))
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium)
        }
        Text(value, style = MaterialTheme.typography.headlineSmall,
            color = ampel.color(), textAlign = TextAlign.Center)
    }
}

/**
 * Chip showing how many checklist items share one Ampel state, tinted slightly stronger than the
 * G-BA tiles.
 */
@Composable
private fun AmpelChip(ampel: Ampel, count: Int, label: String) {
    Row(
        Modifier.background(ampel.color().copy(alpha = 0.15f), RoundedCornerShape(20.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AmpelDot(ampel, 10)
        Spacer(Modifier.width(6.dp))
        // The count and label go into one string, for example "3 offen".
        Text("$count $label", color = ampel.color(),
            style = MaterialTheme.typography.labelLarge)
    }
}
