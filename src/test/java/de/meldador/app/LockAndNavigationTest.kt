/*
 * Exercises the fingerprint lock and the screen routes on top of the shared seeding helpers. The
 * Robolectric prompt and manager shadows produce the biometric outcomes. Background time comes
 * from moving the activity scenario to CREATED and idling the main looper. Process death comes
 * from clearing the app's backgroundedAt before recreating the activity. Each test begins on the
 * lock screen or, through startUnlocked, already past it.
 */
package de.meldador.app

import android.hardware.biometrics.BiometricManager
import android.os.Build
import android.os.Looper
import androidx.lifecycle.Lifecycle
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

class LockAndNavigationTest : AppTest() {
    /**
     * Writes an onboarded profile without answering the prompt, so the activity stays on the lock
     * screen.
     */
    private fun seedLocked() {
        repo.update { onboarded(it) }
        rule.waitForIdle()
    }

    @Test
    fun lockScreenOpensHomeWithRecognisedFingerprint() {
        seedLocked()
        shows("MeldaDor ist gesperrt")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitForIdle()
        shows("Anna")
        text("MeldaDor ist gesperrt").assertDoesNotExist()
    }

    @Test
    fun promptErrorShowsItsText() {
        seedLocked()
        // The error code and message go to the prompt callback; the lock screen must show the
        // message and stay locked.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Zu viele Versuche")
        rule.waitForIdle()
        shows("Zu viele Versuche")
        shows("MeldaDor ist gesperrt")
    }

    @Test
    fun noneEnrolledShowsHintAndEnrolButton() {
        val fw: ShadowBiometricManager = Shadow.extract(app.getSystemService(BiometricManager::class.java))
        fw.setAuthenticatorType(11) // BIOMETRIC_ERROR_NONE_ENROLLED
        seedLocked()
        shows("Kein Fingerabdruck registriert", substring = true)
        click("Fingerabdruck jetzt einrichten →")
        assert(shadowOf(rule.activity).nextStartedActivity.action!!.contains("BIOMETRIC_ENROLL"))
    }

    @Test
    fun withoutSensorBelowAndroid11TheDeviceCredentialUnlocks() {
        val fw: ShadowBiometricManager = Shadow.extract(app.getSystemService(BiometricManager::class.java))
        fw.setCanAuthenticate(false) // BIOMETRIC_ERROR_NO_HARDWARE
        val sdk = Build.VERSION.SDK_INT
        // The build level is lowered only while seeding, when the lock screen builds its prompt,
        // and restored in finally so a failure cannot leave it changed.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29) // while the prompt is built
        try { seedLocked() } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitForIdle()
        shows("Anna")
    }

    /**
     * Pauses the activity, advances the main looper clock by the given seconds and resumes it, so
     * the app sees that much time spent in the background.
     */
    private fun background(seconds: Long) {
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
    }

    @Test
    fun locksAgainOnlyAfterThirtySecondsInBackground() {
        startUnlocked()
        // 10 s stays under the thirty-second limit and 31 s passes it, so the boundary is pinned
        // from both sides.
        background(10)
        text("MeldaDor ist gesperrt").assertDoesNotExist()
        background(31)
        shows("MeldaDor ist gesperrt")
    }

    @Test
    fun aNewProcessLocksTheRestoredScreenButARotationKeepsItOpen() {
        startUnlocked()
        click("Symptome")
        rule.activityRule.scenario.recreate() // rotation in the same process
        shows("Symptomtagebuch")
        text("MeldaDor ist gesperrt").assertDoesNotExist()
        // Stopping first records a background time, and zeroing it afterwards makes the recreated
        // activity lock. The restored Symptome screen then reappears once the prompt succeeds.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        app.backgroundedAt = 0L // the system ended the process; a new one restores the saved state
        rule.activityRule.scenario.recreate()
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        shows("MeldaDor ist gesperrt")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitForIdle()
        shows("Symptomtagebuch")
    }

    @Test
    fun everyRouteOpensItsScreenAndBackReturnsHome() {
        startUnlocked()
        val routes = listOf(
            "KI-Assistentin fragen" to "KI-Assistentin", "Lymphdrainage" to "Therapie", "Gewicht" to "Gewicht & Umfänge",
            "Symptome" to "Symptomtagebuch", "Foto" to "Dossier & Export",
        )
        for ((action, title) in routes) {
            click(action)
            shows(title)
            // The routes are left through the system back dispatcher, while Profil is left through
            // its toolbar Zurück icon.
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            rule.waitForIdle()
            shows("Schnell erfassen")
        }
        clickIcon("Profil")
        shows("Profil & Einstellungen")
        clickIcon("Zurück")
        shows("Schnell erfassen")
    }
}
