package de.meldador.app.security

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.biometric.BiometricManager
import androidx.fragment.app.FragmentActivity
import de.meldador.app.ui.screens.showBiometricPrompt

/** App-Sperre: Prüfung und Prompt, gemeinsam mit dem Sperrbildschirm (LockScreen.kt). */
object BiometricLock {
    /** Dieselben Authentifikatoren wie der Sperrbildschirm, damit Einrichtung und Entsperren zusammenpassen. */
    const val SENSITIVE_AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK

    fun canAuthenticate(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(SENSITIVE_AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS

    fun securitySettingsIntent(): Intent = Intent(Settings.ACTION_SECURITY_SETTINGS)

    fun authenticate(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        authenticators: Int,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) = showBiometricPrompt(activity, title, onSuccess, onError, subtitle, authenticators)
}
