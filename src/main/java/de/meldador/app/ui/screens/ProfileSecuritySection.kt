/*
 * Shows a fixed security notice and a text button that only sets the caller-owned confirmWipe
 * flag. No data is removed here, so the caller must watch that flag to open its confirmation and
 * carry out any wipe.
 */
package de.meldador.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Security notice plus a TextButton that sets confirmWipe = true to open the wipe confirmation.
internal class ProfileSecuritySection(
    private val confirmWipe: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {

        // This notice is static text, and nothing in this section checks the lock timeout or
        // storage rules it describes. If that behaviour changes, this wording has to be updated by
        // hand.
        Text(
            "MeldaDor ist dauerhaft per Fingerabdruck gesperrt und wird nach 30 Sekunden im " +
                "Hintergrund automatisch wieder gesperrt. Alle Gesundheitsdaten liegen " +
                "ausschließlich im geschützten Speicher dieses Geräts; es erfolgt keine " +
                "Übertragung an Server, Dritte oder Werbenetzwerke. Cloud-Backups sind für " +
                "diese App deaktiviert.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(10.dp))
        TextButton(
            onClick = { confirmWipe.value = true },
        ) { Text("Alle Daten löschen") }
    }
}
