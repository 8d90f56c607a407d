package de.meldador.app.data

/** Ergebnis der Ampel-Beurteilung für BMI und WHtR, jeweils mit Hinweistext. */
data class GbaCheck(
    val bmi: Double?,
    val whtr: Double?,
    val bmiAmpel: Ampel,
    val bmiHint: String,
    val whtrAmpel: Ampel,
    val whtrHint: String
)
