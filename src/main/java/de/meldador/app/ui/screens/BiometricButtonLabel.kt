/*
 * Builds the content of a button row as a composable function object: a fingerprint icon, an 8 dp
 * gap, then a German confirmation prompt chosen from the biometric state given at construction.
 */
package de.meldador.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class BiometricButtonLabel(private val state: BiometricState) : @Composable (RowScope) -> Unit {
    /**
     * Only AVAILABLE gets the fingerprint wording; every other state falls back to the device-lock
     * wording.
     */
    @Composable
    override fun invoke(rowScope: RowScope) { Icon(Icons.Default.Fingerprint, contentDescription = null); Spacer(Modifier.width(8.dp)); Text(if (state == BiometricState.AVAILABLE) "Fingerabdruck bestätigen" else "Gerätesperre bestätigen") }
}
