/*
 * Shows the stored documents grouped by category inside a column. If there are no documents at
 * all, a hint appears. Each category that has entries gets a header with its label and count,
 * followed by one EntryRow per entry. Tapping an entry opens it through openDocument on the given
 * scope, and deleting one passes its id to the repository.
 */
package de.meldador.app.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.meldador.app.data.AppData
import de.meldador.app.data.Dates
import de.meldador.app.data.DocCategory
import de.meldador.app.data.LipoRepository
import de.meldador.app.ui.components.EmptyHint
import de.meldador.app.ui.components.EntryRow

import kotlinx.coroutines.CoroutineScope

/**
 * Die Kategorie-Sektionen der Belege: DocCategory in fester Reihenfolge, pro Sektion die
 * jeweiligen Einträge als EntryRow. Antippen öffnet den Beleg, Löschen entfernt ihn.
 * Leere Kategorien bleiben weg.
 */
@Composable
fun ColumnScope.DocumentCategorySection(
    appData: AppData,
    scope: CoroutineScope,
    repository: LipoRepository,
    context: Context,
    message: MutableState<String?>,
) {
    // The hint depends only on the whole list being empty. In that case every category filter
    // below is empty too, so the hint is all that renders.
    if (appData.documents.isEmpty()) {
        EmptyHint("Noch keine Belege abgelegt. Tippen Sie oben bei einem Nachweis auf „Hinzufügen“.")
    }
    // Sections follow the enum's declaration order, not the order of the documents. Each category
    // filters the full list again, and entries inside a section keep their order from
    // appData.documents.
    DocCategory.entries.forEach { category ->
        val list = appData.documents.filter { it.category == category }
        // Categories with no entries get no header row.
        if (list.isNotEmpty()) {
            Row(
                Modifier.padding(top = 8.dp, bottom = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label takes all remaining width through weight, which pushes the count to
                // the row's end.
                Text(
                    category.label,
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(list.size.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
            }
            // The subtitle is the formatted date, with " · note" appended only when the note has
            // non-whitespace text. An entry with a blank note shows just the date.
            list.forEach { e ->
                EntryRow(
                    title = e.title,
                    subtitle = Dates.fmt(e.date) + (if (e.note.isNotBlank()) " · ${e.note}" else ""),
                    onEdit = { scope.openDocument(repository, context, message, e) },
                    onDelete = { repository.deleteDocument(e.id) },
                ) { DocumentEntryActions(e) }
            }
        }
    }
}
