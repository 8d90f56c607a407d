package de.meldador.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.meldador.app.BuildConfig
import de.meldador.app.ai.PlaceResult
import de.meldador.app.ai.PlaceSearch
import de.meldador.app.ai.apiKeyOf
import kotlinx.coroutines.delay

/**
 * Textfeld für Praxis/Arzt. Mit Places-Key (aus den Einstellungen oder dem Build) und ab 3 Zeichen
 * erscheinen Treffer darunter; ein Treffer setzt den Namen und meldet sich über [onPlaceSelected].
 * Ohne Key ein einfaches Feld.
 */
@Composable
fun PlaceSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placesApiKey: String,
    modifier: Modifier = Modifier,
    onPlaceSelected: (PlaceResult) -> Unit = {},
) {
    var results by remember { mutableStateOf(emptyList<PlaceResult>()) }
    // Der gewählte (oder schon gespeicherte) Name löst keine neue Suche aus.
    var picked by remember { mutableStateOf<String?>(value) }
    val key = apiKeyOf(placesApiKey, BuildConfig.PLACES_API_KEY)
    LaunchedEffect(value, key) {
        results = emptyList()
        if (key.isBlank() || value.trim().length < 3 || value == picked) return@LaunchedEffect
        delay(300)
        results = PlaceSearch.search(value.trim(), key)
    }
    Column(modifier) {
        OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
        results.forEach { r ->
            Column(Modifier.fillMaxWidth().clickable {
                picked = r.name
                results = emptyList()
                onValueChange(r.name)
                onPlaceSelected(r)
            }.padding(vertical = 8.dp, horizontal = 4.dp)) {
                Text(r.name, style = MaterialTheme.typography.titleSmall)
                if (r.contactLine.isNotBlank()) Text(r.contactLine, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            HorizontalDivider()
        }
    }
}
