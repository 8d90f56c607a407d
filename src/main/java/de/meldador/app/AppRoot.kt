package de.meldador.app

import android.Manifest
import android.os.Build
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import de.meldador.app.ui.screens.AiScreen
import de.meldador.app.ui.screens.BodyScreen
import de.meldador.app.ui.screens.DossierScreen
import de.meldador.app.ui.screens.HomeScreen
import de.meldador.app.ui.screens.LockScreen
import de.meldador.app.ui.screens.OnboardingScreen
import de.meldador.app.ui.screens.ProfileScreen
import de.meldador.app.ui.screens.SymptomScreen
import de.meldador.app.ui.screens.TherapyScreen

/** Nach so langer Zeit im Hintergrund wird die App wieder gesperrt. */
private const val RELOCK_AFTER_MS = 30_000L

private val titles = mapOf(
    "home" to "MeldaDor", "therapy" to "Therapie", "body" to "Gewicht & Umfänge", "symptoms" to "Symptomtagebuch",
    "dossier" to "Dossier & Export", "ai" to "KI-Assistentin", "profile" to "Profil & Einstellungen",
)

/** Einstieg: Onboarding, dann Sperre, dann die Bildschirme der App. */
@Composable
fun AppRoot() {
    val app = LocalContext.current.applicationContext as MeldaDorApp
    val repo = app.repository
    val data by repo.data.collectAsState()
    var locked by rememberSaveable { mutableStateOf(true) }
    var route by rememberSaveable { mutableStateOf("home") }

    // Beim Verlassen die Zeit merken; zurück nach mehr als 30 s im Hintergrund wieder sperren. Ohne
    // gemerkte Zeit ist der Prozess neu (vom System beendet), der gespeicherte Zustand entsperrt also nicht.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) app.backgroundedAt = SystemClock.elapsedRealtime()
            if (event == Lifecycle.Event.ON_START && (app.backgroundedAt == 0L ||
                SystemClock.elapsedRealtime() - app.backgroundedAt > RELOCK_AFTER_MS)) locked = true
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    if (!data.profile.onboardingDone) {
        // Die Sperre wurde im letzten Schritt gerade bestätigt. Ohne Scaffold hält der Abstand
        // den Inhalt aus den Systemleisten heraus (enableEdgeToEdge).
        Box(Modifier.fillMaxSize().safeDrawingPadding()) { OnboardingScreen(repo, onFinished = { locked = false }) }
        return
    }
    if (data.settings.biometricLock && locked) {
        LockScreen(onUnlocked = { locked = false })
        return
    }
    // Ab Android 13 braucht die tägliche Erinnerung die Benachrichtigungs-Berechtigung.
    val notifyPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    LaunchedEffect(data.settings.reminderEnabled) {
        if (data.settings.reminderEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    BackHandler(enabled = route != "home") { route = "home" }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(titles[route] ?: "MeldaDor") },
                navigationIcon = {
                    if (route != "home") IconButton(onClick = { route = "home" }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") }
                },
                actions = {
                    if (route != "profile") IconButton(onClick = { route = "profile" }) { Icon(Icons.Default.Person, "Profil") }
                },
            )
        },
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner)) {
            when (route) {
                "therapy" -> TherapyScreen(repo)
                "body" -> BodyScreen(repo)
                "symptoms" -> SymptomScreen(repo)
                "dossier" -> DossierScreen(repo)
                "ai" -> AiScreen(app)
                "profile" -> ProfileScreen(repo)
                else -> HomeScreen(repo, onNavigate = { route = it })
            }
        }
    }
}
