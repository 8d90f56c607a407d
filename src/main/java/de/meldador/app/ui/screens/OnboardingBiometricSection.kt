/*
 * Renders the biometric onboarding step inside a caller's column. It derives a device state from
 * the activity, then uses that state and the shared confirmed flag to pick an explanatory text and
 * one of three controls, and it shows any stored error message below them. Both MutableState
 * fields belong to the caller, so writes from the click and prompt callbacks cause recomposition
 * here and let the caller see when the step is done. A null activity counts as no hardware, which
 * offers the confirm button and marks the step confirmed on click without a prompt.
 */
package de.meldador.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity

// Section content for the biometric onboarding step.
internal class OnboardingBiometricSection(
    private val activity: FragmentActivity?,
    private val biometricConfirmed: MutableState<Boolean>,
    private val biometricMessage: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {

        // Der Biometrie-Zustand des Geräts bestimmt Hinweistext und angebotenen Button.
        val biometric = if (activity != null) biometricState(activity) else BiometricState.NO_HARDWARE
        // The when is used as an expression without an else, so these branches must cover every
        // BiometricState value, and a new value needs its own text here.
        val biometricText = when (biometric) {
            BiometricState.AVAILABLE ->
                "MeldaDor lässt sich künftig nur mit Ihrem Fingerabdruck öffnen. Bitte bestätigen Sie einmalig Ihren Fingerabdruck."
            BiometricState.NONE_ENROLLED ->
                "Auf diesem Gerät ist noch kein Fingerabdruck registriert. Bitte zuerst in den Geräteeinstellungen einen Fingerabdruck hinterlegen und danach hierher zurückkehren."
            BiometricState.NO_HARDWARE ->
                "Dieses Gerät hat keinen Fingerabdrucksensor. Ersatzweise wird die Gerätesperre (PIN, Muster oder Passwort) zum Entsperren verwendet."
        }
        Text(biometricText, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        // The confirmed flag wins over the device state: once it is set, only the success row is
        // shown, even if the state would now read as not enrolled.
        if (biometricConfirmed.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.Fingerprint,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "Fingerabdruck bestätigt. Sie können die Dokumentation starten.",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        } else if (biometric == BiometricState.NONE_ENROLLED) {
            // Noch kein Fingerabdruck hinterlegt: der Button führt zur Registrierung in den
            // Geräteeinstellungen.
            OutlinedButton(
                onClick = { if (activity != null) openBiometricEnrollment(activity) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Fingerabdruck einrichten") }
        } else {
            // Ohne Activity gibt es keinen Prompt; der Schritt gilt dann direkt als bestätigt.
            Button(
                onClick = {
                    if (activity == null) {
                        biometricConfirmed.value = true
                    } else {
                        // Only the first callback sets the flag and clears the message. The second
                        // one just stores the text it receives, so the button stays visible for a
                        // retry and the text appears in the error block at the end.
                        showBiometricPrompt(
                            activity,
                            "Fingerabdruck bestätigen",
                            {
                                biometricConfirmed.value = true
                                // Clearing here removes an earlier failure text once a later
                                // confirmation succeeds.
                                biometricMessage.value = null
                            },
                            { msg -> biometricMessage.value = msg },
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // NO_HARDWARE, including the null-activity case, reaches this branch and gets the
                // device-lock label, while NONE_ENROLLED never gets here because it took the
                // outlined-button branch.
                Text(
                    if (biometric == BiometricState.AVAILABLE) "Fingerabdruck bestätigen"
                    else "Mit Gerätesperre bestätigen"
                )
            }
        }
        // Reading the value into a local lets the null check smart-cast it for Text. The block
        // runs in every branch, so a message set before a confirmation without an activity is
        // still shown afterwards.
        val msg = biometricMessage.value
        if (msg != null) {
            Text(
                msg,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
