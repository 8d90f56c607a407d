package de.meldador.app.ui.screens

/** Ergebnis der Geräte-Prüfung für die biometrische Authentifizierung. */
enum class BiometricState { AVAILABLE, NONE_ENROLLED, NO_HARDWARE }
