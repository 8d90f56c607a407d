/*
 * Shows a lock screen that asks for biometric unlock as soon as it appears and again whenever the
 * fingerprint circle is tapped. Both triggers go through unlock, which calls onUnlocked at once
 * when no FragmentActivity is available, sets a hint when no fingerprint is enrolled, and
 * otherwise opens showBiometricPrompt. The prompt's error text flows back through setError into
 * the screen's error state and is shown in red. biometricState reduces BiometricManager results to
 * three states, and the screen and the prompt both use it. openBiometricEnrollment leads to the
 * system settings when nothing is enrolled.
 */
package de.meldador.app.ui.screens

import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import de.meldador.app.R
import de.meldador.app.ui.theme.brandGradient

/** Sperrbildschirm: entsperrt per Biometrie und ruft danach [onUnlocked] auf. */
@Composable
fun LockScreen(onUnlocked: () -> Unit) {
    // The safe cast yields null for any context that is not a FragmentActivity. In that case
    // unlock grants access immediately and the enrollment button is never shown.
    val activity = LocalContext.current as? FragmentActivity
    // Holds the most recent message from unlock or from the prompt's error callback. While it is
    // null, the red error text is left out.
    var error by remember { mutableStateOf<String?>(null) }

    // beim Betreten sofort den System-Dialog zeigen
    LaunchedEffect(Unit) { unlock(activity, onUnlocked) { error = it } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(brandGradient)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.logo_round),
            contentDescription = null,
            modifier = Modifier.size(140.dp).clip(CircleShape),
        )
        Spacer(Modifier.height(28.dp))
        Text("MeldaDor ist gesperrt", color = Color.White, style = MaterialTheme.typography.headlineSmall)
        Text(
            "Bitte mit Ihrem Fingerabdruck entsperren.",
            color = Color.White.copy(alpha = 0.85f),
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 6.dp),
        )
        error?.let {
            Text(
                it,
                color = Color(0xFFFFD0D0),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        Spacer(Modifier.height(32.dp))
        Box(
            modifier = Modifier
                .size(88.dp)
                .background(Color.White.copy(alpha = 0.2f), CircleShape)
                .clickable { unlock(activity, onUnlocked) { error = it } },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Default.Fingerprint,
                contentDescription = "Entsperren",
                tint = Color.White,
                modifier = Modifier.size(48.dp),
            )
        }
        Spacer(Modifier.height(10.dp))
        Text("Tippen zum Entsperren", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelMedium)

        // Ohne registrierten Fingerabdruck: Knopf zur Einrichtung anbieten
        if (activity != null && biometricState(activity) == BiometricState.NONE_ENROLLED) {
            Spacer(Modifier.height(12.dp))
            Button(onClick = { openBiometricEnrollment(activity) }) {
                Text("Fingerabdruck jetzt einrichten →")
            }
        }
    }
}

/** Biometrie-Verfügbarkeit auf diesem Gerät. */
fun biometricState(activity: FragmentActivity): BiometricState {
    val manager = BiometricManager.from(activity)
    // Every other result folds into NO_HARDWARE. For example, BIOMETRIC_ERROR_HW_UNAVAILABLE or a
    // security-update requirement becomes NO_HARDWARE, not an error.
    return when (manager.canAuthenticate(BIOMETRICS)) {
        BiometricManager.BIOMETRIC_SUCCESS -> BiometricState.AVAILABLE
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> BiometricState.NONE_ENROLLED
        else -> BiometricState.NO_HARDWARE
    }
}

/** Öffnet die Fingerabdruck-Einrichtung in den Systemeinstellungen. */
fun openBiometricEnrollment(activity: FragmentActivity) {
    // ACTION_BIOMETRIC_ENROLL only exists from Android 11 (R). The extra limits the enrollment
    // flow to the same BIOMETRIC_WEAK class the prompt accepts.
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // dediziert: geht direkt zur Fingerabdruck-Einrichtung
        Intent(Settings.ACTION_BIOMETRIC_ENROLL).putExtra(
            Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
            BIOMETRICS,
        )
    } else {
        Intent(Settings.ACTION_SECURITY_SETTINGS) // Auf älteren Android-Versionen
    }
    // If the settings screen cannot be resolved, the exception is caught here. The fallback launch
    // is not wrapped, so a failure there propagates to the caller.
    runCatching { activity.startActivity(intent) }.onFailure {
        // Dediziert nicht verfügbar? Fallback auf den Hauptbereich der
        // Einstellungen.
        activity.startActivity(Intent(Settings.ACTION_SETTINGS))
    }
}

/** Ohne Activity sofort entsperren; ohne registrierten Fingerabdruck einen
 *  Hinweis setzen, sonst den System-Dialog zeigen. */
private fun unlock(
    activity: FragmentActivity?,
    onUnlocked: () -> Unit,
    setError: (String?) -> Unit,
) {
    // Without a FragmentActivity no BiometricPrompt can be hosted, so the lock is bypassed.
    if (activity == null) {
        onUnlocked()
        return
    }
    // Checked before prompting so that the user gets an actionable hint in place of a prompt that
    // could not succeed.
    if (biometricState(activity) == BiometricState.NONE_ENROLLED) {
        setError("Kein Fingerabdruck registriert. Bitte in den Geräteeinstellungen einen Fingerabdruck hinterlegen.")
        return
    }
    // onError receives the library's message for every terminal error, including user
    // cancellation. That message ends up as the visible error text.
    showBiometricPrompt(
        activity = activity,
        title = "MeldaDor entsperren",
        onSuccess = onUnlocked,
        onError = { setError(it) },
    )
}

/** Erlaubte Authentifikatoren (BIOMETRIC_WEAK). */
private const val BIOMETRICS = BiometricManager.Authenticators.BIOMETRIC_WEAK

/** Zeigt den System-Dialog der Gerätesperre. */
fun showBiometricPrompt(
    activity: FragmentActivity,
    title: String,
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
    subtitle: String = "Ihre Gesundheitsdaten sind geschützt",
    allowed: Int? = null,
) {
    // Callbacks run on the main thread, where onSuccess and onError change Compose state and
    // navigation.
    val executor = ContextCompat.getMainExecutor(activity)
    val prompt = BiometricPrompt(
        activity, executor,
        object : BiometricPrompt.AuthenticationCallback() {
            // onAuthenticationFailed is not overridden. A rejected finger therefore keeps the
            // prompt open and reports nothing to the screen.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError(errString.toString())
        },
    )
    // Ohne Biometrie-Hardware nur Geräte-PIN/Muster erlauben, dann ohne
    // Abbrechen-Knopf.
    val state = biometricState(activity)
    // Every canAuthenticate result except success and none-enrolled maps to NO_HARDWARE, so a busy
    // or unavailable sensor also falls back to PIN, pattern or password. Below Android 11 the
    // library accepts device credential only together with BIOMETRIC_WEAK.
    val authenticators = allowed ?: if (state == BiometricState.NO_HARDWARE) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) BiometricManager.Authenticators.DEVICE_CREDENTIAL
        else BIOMETRICS or BiometricManager.Authenticators.DEVICE_CREDENTIAL
    } else BIOMETRICS
    val builder = BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setSubtitle(subtitle)
        .setAllowedAuthenticators(authenticators)
    // Infix and binds tighter than ==. With BIOMETRIC_WEAK alone (0xFF), masking with
    // DEVICE_CREDENTIAL (bit 15) gives 0, so a cancel button is added. BiometricPrompt requires a
    // negative button without device credential and rejects one with it.
    if (authenticators and BiometricManager.Authenticators.DEVICE_CREDENTIAL == 0) builder.setNegativeButtonText("Abbrechen")
    // Shows the dialog and returns at once. The result arrives later through the callback above.
    prompt.authenticate(builder.build())
}
